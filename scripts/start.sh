#!/bin/bash
# start.sh [WORKSPACE] : builds the workbench if it is not built yet (or with BUILD=1), starts the
# stand-in servers (stubs/servers, 127.0.0.1:${STANDIN_PORT:-8080}, data in ${STANDIN_CONTENT:-
# stubs/servers/target/thredds/public}; S3 on 127.0.0.1:${STANDIN_S3_PORT:-PORT+1}; the SSH stand-in,
# stubs/ssh, on ${STANDIN_SSH_PORT:-a free port}; the conda stand-in on the PATH; Debian's jupyter-notebook,
# if installed, on 127.0.0.1:${STANDIN_JUPYTER_PORT:-8888}) and opens the IDE
# workbench with the project's bundles on the current DISPLAY. WORKSPACE defaults to a new folder. The
# servers stop with the workbench.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
E=$ROOT/runtime/target/eclipse
PORT=${STANDIN_PORT:-8080}
S3PORT=${STANDIN_S3_PORT:-$((PORT + 1))}
if [ "${BUILD:-0}" = 1 ] || [ ! -f "$E/configuration/config.ini" ]; then
  (cd "$ROOT" && mvn -B -q install -DskipTests)
fi
WS=${1:-$(mktemp -d /tmp/datascience-workspace.XXXX)}
# the remote THREDDS server's content folder (SSH stand-in); the THREDDS stand-in serves its public folder
THREDDS_HOME=$ROOT/stubs/servers/target/thredds
read -r FREE1 FREE2 < <(python3 -c 'import socket
s = [socket.socket() for i in range(2)]
[x.bind(("127.0.0.1", 0)) for x in s]
print(*[x.getsockname()[1] for x in s])')
SSH_PORT=${STANDIN_SSH_PORT:-$FREE1}
DOCKER_HTTP_PORT=${STANDIN_DOCKER_HTTP_PORT:-$FREE2}
"$ROOT/stubs/servers/run.sh" --port "$PORT" --content "${STANDIN_CONTENT:-$THREDDS_HOME/public}" --thredds-home "$THREDDS_HOME" \
  --docker-data "$WS.standins/docker" --eclipse "$E" --s3-port "$S3PORT" > "$WS.servers.log" 2>&1 &
SERVERS=$!
"$ROOT/stubs/ssh/run.sh" --port "$SSH_PORT" --home "$WS.standins/ssh" > "$WS.ssh.log" 2>&1 &
SSHD=$!
# Debian's jupyter-notebook, when installed, for the JupyterLab view (its Set Server URL takes the address)
JUPYTER=
if command -v jupyter-notebook > /dev/null; then
  JUPYTER_PORT=${STANDIN_JUPYTER_PORT:-8888}
  JUPYTER_TOKEN=$(python3 -c 'import secrets; print(secrets.token_hex(16))')
  mkdir -p "$WS"
  jupyter-notebook --no-browser --allow-root --ip=127.0.0.1 --port="$JUPYTER_PORT" --port-retries=0 \
    --notebook-dir="$WS" --NotebookApp.token="$JUPYTER_TOKEN" > "$WS.jupyter.log" 2>&1 &
  JUPYTER=$!
  echo "notebook server: http://127.0.0.1:$JUPYTER_PORT/tree?token=$JUPYTER_TOKEN (log $WS.jupyter.log)"
fi
trap 'kill $SERVERS $SSHD $JUPYTER 2>/dev/null || true' EXIT
for p in $PORT $SSH_PORT; do
  for i in $(seq 1 60); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null; then break; fi
    sleep 1
  done
done
export PATH="$ROOT/stubs/conda:$PATH" CONDA_STANDIN_ROOT="$WS.standins/conda"
conda create -n thredds-env > /dev/null
echo "workspace: $WS; stand-in servers: http://127.0.0.1:$PORT/thredds/catalog.html (log $WS.servers.log)," \
  "Docker engine tcp://127.0.0.1:$PORT, SSH $(id -un)@127.0.0.1:$SSH_PORT (key $WS.standins/ssh/id_rsa)"
# the settings that point the code at the stand-ins
export JAVA_OPTS="${JAVA_OPTS:-} -Doverpass.api.url=http://127.0.0.1:$PORT/api/interpreter -Dwms.server.url=http://127.0.0.1:$PORT/wms -DDOCKER_HOST=tcp://127.0.0.1:$PORT \
  -Dthredds.docker.httpPort=$DOCKER_HTTP_PORT -Dthredds.remote.host=127.0.0.1 -Dthredds.remote.httpPort=$PORT \
  -Dthredds.remote.sftpPort=$SSH_PORT -Dthredds.remote.user=$(id -un) -Dthredds.remote.keyPath=$WS.standins/ssh/id_rsa \
  -Dthredds.remote.contentPath=$THREDDS_HOME \
  -Daws.endpointUrlEc2=http://127.0.0.1:$PORT -Daws.endpointUrlS3=http://127.0.0.1:$S3PORT \
  -Daws.region=us-east-1 -Daws.accessKeyId=standin -Daws.secretAccessKey=standin -Daws.certKeystore=$WS.standins/aws-ssl"
"$ROOT/scripts/run.sh" "$E" -data "$WS"
