#!/bin/bash
# start.sh [WORKSPACE] : builds the workbench if it is not built yet (or with BUILD=1) and opens the
# IDE workbench with the project's bundles on the current DISPLAY. WORKSPACE defaults to a new folder.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
E=$ROOT/runtime/target/eclipse
if [ "${BUILD:-0}" = 1 ] || [ ! -f "$E/configuration/config.ini" ]; then
  (cd "$ROOT" && mvn -B -q install -DskipTests)
fi
WS=${1:-$(mktemp -d /tmp/datascience-workspace.XXXX)}
echo "workspace: $WS"
exec "$ROOT/scripts/run.sh" "$E" -data "$WS"
