#!/usr/bin/env bash
# Starts or stops every server the app needs on this machine: the link shortener replacement
# (stubs/Shortener.java, 127.0.0.1:8094), the Parse backend (stubs/parse-server, 127.0.0.1:1337) and
# the SDK server replacement (stubs/SdkServer.java, 127.0.0.1:8093), which reads its data from a
# copy of stubs/sdk-server/ in the run folder and stores what it receives in sdk-received/ there.
#   servers.sh start | stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${SERVERS_RUN_DIR:-/tmp/openroomz-servers}

wait_for() {
  for _ in $(seq 1 60); do
    curl -s -o /dev/null "$1" && return
    sleep 1
  done
  echo "no answer from $1" >&2
  exit 1
}

case $1 in
  start)
    "$0" stop
    mkdir -p "$run"
    [ -d "$here/parse-server/node_modules" ] || (cd "$here/parse-server" && npm ci --no-audit --no-fund)
    nohup java "$here/Shortener.java" 8094 >"$run/shortener.log" 2>&1 &
    echo $! >"$run/shortener.pid"
    cp -r "$here/sdk-server" "$run/sdk-data"
    nohup java "$here/SdkServer.java" 8093 "$run/sdk-data/data.properties" "$run/sdk-received" \
      >"$run/sdk-server.log" 2>&1 &
    echo $! >"$run/sdk-server.pid"
    bash "$here/parse-server/run.sh" start
    wait_for http://127.0.0.1:8094/
    wait_for http://127.0.0.1:8093/avatars/
    ;;
  stop)
    for pid in "$run"/*.pid; do
      [ -f "$pid" ] && { kill "$(cat "$pid")" 2>/dev/null || true; }
    done
    rm -rf "$run"
    bash "$here/parse-server/run.sh" stop
    ;;
esac
