#!/usr/bin/env bash
# Starts and stops the app's Parse backend: the real parse-server (npm, pinned in package.json) on
# a PostgreSQL 15 cluster of its own, listening on 127.0.0.1:1337 at /parse with the app's
# parse_key as application id and parse_secret as client key.
#   run.sh start | stop | seed CLASS JSON | clear CLASS   (rows are written with the master key)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${PARSE_RUN_DIR:-/tmp/openroomz-parse}
pgbin=/usr/lib/postgresql/15/bin
pgport=5433
url=http://127.0.0.1:1337/parse
app_id=openroomz-app
client_key=openroomz-client-key

as_postgres() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

start() {
  stop
  mkdir -p "$run"
  [ "$(id -u)" = 0 ] && chown postgres "$run"
  as_postgres "$pgbin/initdb" -D "$run/pg" -A trust -U postgres >"$run/initdb.log"
  as_postgres "$pgbin/pg_ctl" -D "$run/pg" -l "$run/pg.log" -w \
    -o "-p $pgport -k $run -c listen_addresses=127.0.0.1" start >/dev/null
  as_postgres "$pgbin/createdb" -h 127.0.0.1 -p $pgport -U postgres parse
  head -c 24 /dev/urandom | od -An -tx1 | tr -d ' \n' >"$run/master-key"
  cd "$run"
  nohup "$here/node_modules/.bin/parse-server" --appId $app_id --clientKey $client_key \
    --masterKey "$(cat "$run/master-key")" --databaseURI "postgres://postgres@127.0.0.1:$pgport/parse" \
    --host 127.0.0.1 --port 1337 --mountPath /parse --serverURL $url --logsFolder "$run/logs" \
    >"$run/parse-server.log" 2>&1 &
  echo $! >"$run/parse-server.pid"
  for _ in $(seq 1 60); do
    curl -sf "$url/health" >/dev/null && { echo "parse-server up at $url"; return; }
    sleep 1
  done
  cat "$run/parse-server.log" >&2
  exit 1
}

stop() {
  if [ -f "$run/parse-server.pid" ]; then
    kill "$(cat "$run/parse-server.pid")" 2>/dev/null || true
    rm -f "$run/parse-server.pid"
  fi
  if [ -f "$run/pg/postmaster.pid" ]; then
    as_postgres "$pgbin/pg_ctl" -D "$run/pg" -m fast -w stop >/dev/null || true
  fi
  rm -rf "$run"
}

master() {
  curl -sf -H "X-Parse-Application-Id: $app_id" -H "X-Parse-Master-Key: $(cat "$run/master-key")" \
    -H "Content-Type: application/json" "$@"
}

seed() {
  master -X POST "$url/classes/$1" -d "$2"
}

clear() {
  for id in $(master "$url/classes/$1?keys=objectId&limit=1000" | grep -o '"objectId":"[^"]*"' | cut -d'"' -f4); do
    master -X DELETE "$url/classes/$1/$id" >/dev/null
  done
}

"$@"
