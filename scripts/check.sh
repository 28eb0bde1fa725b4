#!/bin/bash
# check.sh ECLIPSE_DIR : the workbench check under xvfb-run (fresh workspace); exits 0 when every check passed.
# JAVA_OPTS adds -D options to the workbench's JVM.
set -euo pipefail
E=$(cd "$1" && pwd)
WS=$(mktemp -d)
trap 'rm -rf "$WS"' EXIT
exec xvfb-run -a -s "-screen 0 1600x1000x24 -nolisten tcp" \
  timeout 600 "$(dirname "$0")/run.sh" "$E" -application org.lanvivio.capella.datascience.tests.uitest -data "$WS"
