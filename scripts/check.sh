#!/bin/bash
# check.sh ECLIPSE_DIR : the workbench check under xvfb-run (fresh workspace), with the stand-in servers
# (stubs/servers: THREDDS, WMS, Overpass, Docker engine, EC2; S3 on its own port) on free local ports
# over new sample data, the SSH stand-in (stubs/ssh) on another and the conda stand-in (stubs/conda) on
# the PATH, the settings pointing the code at them; exits 0 when every check passed.
# JAVA_OPTS adds -D options to the workbench's JVM.
set -euo pipefail
E=$(cd "$1" && pwd)
ROOT=$(cd "$(dirname "$0")/.." && pwd)
WS=$(mktemp -d)
read -r PORT S3PORT SSH_PORT DOCKER_HTTP_PORT < <(python3 -c 'import socket
s = [socket.socket() for i in range(4)]
[x.bind(("127.0.0.1", 0)) for x in s]
print(*[x.getsockname()[1] for x in s])')
# the THREDDS server of the SSH stand-in's host is the THREDDS stand-in, its public folder the content
"$ROOT/stubs/servers/run.sh" --port "$PORT" --content "$WS/.remote/thredds/public" --thredds-home "$WS/.remote/thredds" \
  --docker-data "$WS/.docker" --eclipse "$E" --s3-port "$S3PORT" --s3-data "$WS.s3" > "$WS.servers.log" 2>&1 &
SERVERS=$!
"$ROOT/stubs/ssh/run.sh" --port "$SSH_PORT" --home "$WS/.ssh" > "$WS.ssh.log" 2>&1 &
SSHD=$!
trap 'kill $SERVERS $SSHD 2>/dev/null || true; wait; rm -rf "$WS" "$WS.servers.log" "$WS.ssh.log" "$WS.s3"' EXIT
for p in $PORT $SSH_PORT; do
  for i in $(seq 1 60); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null; then break; fi
    sleep 1
  done
done
export PATH="$ROOT/stubs/conda:$PATH" CONDA_STANDIN_ROOT="$WS/.conda"
conda create -n thredds-env > /dev/null
export JAVA_OPTS="${JAVA_OPTS:-} -Dstandin.url=http://127.0.0.1:$PORT -Doverpass.api.url=http://127.0.0.1:$PORT/api/interpreter \
  -Dwms.server.url=http://127.0.0.1:$PORT/wms -DDOCKER_HOST=tcp://127.0.0.1:$PORT \
  -Dthredds.docker.httpPort=$DOCKER_HTTP_PORT -Dthredds.remote.host=127.0.0.1 -Dthredds.remote.httpPort=$PORT \
  -Dthredds.remote.sftpPort=$SSH_PORT -Dthredds.remote.user=$(id -un) -Dthredds.remote.keyPath=$WS/.ssh/id_rsa \
  -Dthredds.remote.contentPath=$WS/.remote/thredds \
  -Daws.endpointUrlEc2=http://127.0.0.1:$PORT -Daws.endpointUrlS3=http://127.0.0.1:$S3PORT \
  -Daws.region=us-east-1 -Daws.accessKeyId=standin -Daws.secretAccessKey=standin -Daws.certKeystore=$WS/.aws-ssl"
xvfb-run -a -s "-screen 0 1600x1000x24 -nolisten tcp" \
  timeout 600 "$ROOT/scripts/run.sh" "$E" -application org.lanvivio.capella.datascience.tests.uitest -data "$WS"
