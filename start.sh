#!/usr/bin/env bash
# Starts the servers from stubs/, then the app under Robolectric as Android starts it (the
# manifest's Application, then the launcher activity), printing each screen it reaches and writing
# its picture under target/screens; stops the servers at the end.
set -euo pipefail
cd "$(dirname "$0")"
trap 'bash stubs/servers.sh stop' EXIT
bash stubs/servers.sh start
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
