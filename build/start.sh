#!/usr/bin/env bash
# Starts the server stand-in and the app under Robolectric from its launcher screen, printing each
# screen the user reaches and the texts it shows:
#   build/start.sh                  a new phone: the registration screen
#   build/start.sh NAME PASSWORD    NAME (password 8 to 32 characters) registered on the stand-in
#                                   first; the app logs in by itself and opens the main screen
# The stand-in starts afresh (state in target/start-server) on SERVER_BIND (default 127.0.0.1).
set -euo pipefail
cd "$(dirname "$0")/.."
# Maven's colour resets stay out of what is shown
exec > >(sed -u 's/\x1b\[[0-9;]*m//g') 2>&1
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath
export SERVER_STATE=$PWD/target/start-server SERVER_BIND=${SERVER_BIND:-127.0.0.1}
stubs/server/run.sh stop
rm -rf "$SERVER_STATE"
flags=$(stubs/server/run.sh start)
trap 'stubs/server/run.sh stop' EXIT
# shellcheck disable=SC2086
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$PWD/target/native" \
  --add-opens java.base/java.io=ALL-UNNAMED $flags -Dstart.name="${1:-}" -Dstart.password="${2:-}" \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  org.junit.runner.JUnitCore quarivik.jeeoplus.start.StartApp 2>&1 \
  | grep -o --line-buffered '\[\(start\|screen\)\] .*\|^[0-9]) .*\|^FAILURES.*\|[A-Za-z.]*Exception: .*\|at quarivik.*'
