#!/usr/bin/env bash
# Stand-in for the app's server: run.sh start | stop | status | flags
#   start   builds it if needed (Maven), starts it in the background on 127.0.0.1 (XMPP 5222,
#           HTTP 80, HTTPS 443; ports below 1024 need root), waits until it listens, and prints
#           the JVM flags the app's test and start JVMs need;
#   stop    stops it;  status  says whether it runs;  flags  prints the flags again.
# State (accounts, rooms, nodes, uploads, sms.log, crashreports/, the hosts file, the trust store)
# is kept in $SERVER_STATE (default stubs/server/var); remove that folder to start afresh.
# $SERVER_BIND (default 127.0.0.1) is the loopback address it listens on, so that several can run.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
state=${SERVER_STATE:-$base/var}
bind=${SERVER_BIND:-127.0.0.1}
pidfile=$state/server.pid

running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

flags() {
  echo "-Djeeoplus.host=$bind -Djdk.net.hosts.file=$state/hosts" \
       "-Djavax.net.ssl.trustStore=$state/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" \
       "-Djavax.net.ssl.trustStoreType=PKCS12"
}

build() {
  local newest
  newest=$(find "$base/src" "$base/pom.xml" "$base/generate.sh" "$base/../../src/main/proto" \
    "$base/../../src/main/java/quarivik/jeeoplus/pubsubstory/JeeOPlusStory.java" -newer "$base/target/stamp" \
    2>/dev/null | head -1 || true)
  if [ ! -f "$base/target/stamp" ] || [ -n "$newest" ]; then
    (cd "$base" && mvn -q -DskipTests package) >&2
    touch "$base/target/stamp"
  fi
}

case "${1:-}" in
  start)
    if running; then flags; exit 0; fi
    build
    mkdir -p "$state"
    rm -f "$state/ready"
    nohup java -Dbind="$bind" -cp "$base/target/classes:$base/target/lib/*" stubs.server.Main "$base/data" "$state" < /dev/null \
      >> "$state/server.log" 2>&1 &
    echo $! > "$pidfile"
    for _ in $(seq 1 600); do
      if [ -f "$state/ready" ]; then flags; exit 0; fi
      if ! running; then break; fi
      sleep 0.1
    done
    echo "server did not start; see $state/server.log" >&2
    tail -20 "$state/server.log" >&2
    exit 1
    ;;
  stop)
    if running; then
      kill "$(cat "$pidfile")"
      while running; do sleep 0.1; done
    fi
    rm -f "$pidfile" "$state/ready"
    ;;
  status)
    if running; then echo "running (pid $(cat "$pidfile"))"; else echo "stopped"; exit 1; fi
    ;;
  flags)
    flags
    ;;
  *)
    echo "usage: $0 start|stop|status|flags" >&2
    exit 2
    ;;
esac
