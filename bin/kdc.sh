#!/usr/bin/env bash
# Starts or stops a local MIT Kerberos KDC for the realm TEST.REALM on
# 127.0.0.1 (UDP 18888, TCP 18888 and 18889), kept in a temporary folder.
#   bin/kdc.sh start | stop
set -e
dir=${KDC_DIR:-/tmp/security-kdc}
export KRB5_KDC_PROFILE=$dir/kdc.conf KRB5_CONFIG=$dir/krb5.conf

case "$1" in
start)
    if ! command -v krb5kdc >/dev/null || ! command -v kdb5_util >/dev/null; then
        apt-get update
        DEBIAN_FRONTEND=noninteractive apt-get install -y krb5-kdc
    fi
    "$0" stop
    rm -rf "$dir"
    mkdir -p "$dir"
    cat > "$dir/krb5.conf" <<CONF
[libdefaults]
    default_realm = TEST.REALM
CONF
    cat > "$dir/kdc.conf" <<CONF
[kdcdefaults]
    kdc_ports = 127.0.0.1:18888
    kdc_tcp_ports = 127.0.0.1:18888, 127.0.0.1:18889
[realms]
    TEST.REALM = {
        database_name = $dir/principal
        key_stash_file = $dir/stash
        acl_file = $dir/kadm5.acl
    }
[logging]
    kdc = FILE:$dir/kdc.log
CONF
    kdb5_util create -s -P kdc-master-password -r TEST.REALM >/dev/null
    nohup krb5kdc -n -r TEST.REALM >"$dir/krb5kdc.out" 2>&1 &
    echo $! > "$dir/kdc.pid"
    # wait until the KDC listens on its TCP port
    for i in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/18889) 2>/dev/null && exit 0
        sleep 0.2
    done
    cat "$dir/krb5kdc.out" "$dir/kdc.log" >&2 || true
    echo "the KDC did not start" >&2
    exit 1
    ;;
stop)
    if [ -f "$dir/kdc.pid" ]; then
        kill "$(cat "$dir/kdc.pid")" 2>/dev/null || true
        rm -f "$dir/kdc.pid"
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
