#!/bin/bash
# run.sh [--port 8080] [--content DIR] [--overpass-data FILE.json] [--s3-port N] [--s3-data S3DIR] :
# starts the server stand-ins on 127.0.0.1:PORT: the THREDDS data server over DIR (/thredds/), the WMS
# with the basemap (/wms), the Overpass API (/api/interpreter), a Docker engine (its API paths; see
# StandInServers for --thredds-home, --docker-data, --eclipse) and EC2 (/); with --s3-port, S3 on
# 127.0.0.1:N, its buckets the folders of S3DIR (default stubs/servers/target/s3). DIR defaults to
# stubs/servers/target/content; a missing or empty DIR first gets the sample NetCDF files, a missing
# or empty S3DIR a bucket "datasets" with a copy of them. Builds the module first if needed (or with
# BUILD=1).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
CONTENT=$HERE/target/content
ARGS=("$@")
while [ $# -gt 1 ]; do
  if [ "$1" = --content ]; then CONTENT=$2; fi
  shift 2
done
if [ "${BUILD:-0}" = 1 ] || [ ! -d "$HERE/target/lib" ]; then
  (cd "$ROOT" && mvn -B -q -pl stubs/servers -am install -DskipTests)
fi
CP="$HERE/target/classes:$HERE/target/lib/*"
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
"$JAVA" -Djava.awt.headless=true -cp "$CP" org.lanvivio.stubs.servers.SampleData "$CONTENT"
# idle connections stay open, as a Docker engine keeps them (docker-java reuses its pooled ones)
exec "$JAVA" -Djava.awt.headless=true -Dsun.net.httpserver.idleInterval=86400 -cp "$CP" org.lanvivio.stubs.servers.StandInServers --content "$CONTENT" --s3-data "$HERE/target/s3" \
  --system-programs "$ROOT/stubs/ssh/bin" "${ARGS[@]}"
