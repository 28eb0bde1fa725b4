#!/bin/bash
# run.sh --port PORT --home DIR [--thredds-home DIR] : the SSH/SFTP stand-in, Debian's openssh-server
# (sshd) on 127.0.0.1:PORT, for the user running it. DIR gets (once) the host key (a copy of the one made
# once in stubs/ssh/target, so that every run is known as the same server), a key pair for the
# user (DIR/id_rsa, the key the server settings name; its public half is the only authorized key)
# and the state file of the remote services (DIR/services.state: tomcat9 and thredds running). The
# sessions' PATH starts with the stand-in programs of stubs/ssh/bin (sudo, systemctl, service,
# apt-get), which read and change that state file. Runs until killed.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
PORT=2222; HOME_DIR=
while [ $# -gt 1 ]; do
  case "$1" in --port) PORT=$2 ;; --home) HOME_DIR=$2 ;; esac
  shift 2
done
[ -n "$HOME_DIR" ] || { echo "usage: run.sh --port PORT --home DIR" >&2; exit 2; }
mkdir -p "$HOME_DIR"; D=$(cd "$HOME_DIR" && pwd)
mkdir -p "$HERE/target"
[ -f "$HERE/target/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -b 2048 -N '' -f "$HERE/target/ssh_host_rsa_key"
[ -f "$D/ssh_host_rsa_key" ] || cp "$HERE/target/ssh_host_rsa_key" "$HERE/target/ssh_host_rsa_key.pub" "$D/"
[ -f "$D/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -C "thredds-standin" -f "$D/id_rsa"
cp "$D/id_rsa.pub" "$D/authorized_keys"
[ -f "$D/services.state" ] || printf 'tomcat9=active\nthredds=active\n' > "$D/services.state"
[ "$(id -u)" != 0 ] || mkdir -p /run/sshd
cat > "$D/sshd_config" <<CONFIG
Port $PORT
ListenAddress 127.0.0.1
HostKey $D/ssh_host_rsa_key
PidFile $D/sshd.pid
AuthorizedKeysFile $D/authorized_keys
PubkeyAuthentication yes
PasswordAuthentication no
KbdInteractiveAuthentication no
PermitRootLogin prohibit-password
StrictModes no
UsePAM no
Subsystem sftp internal-sftp
SetEnv PATH=$HERE/bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin THREDDS_STANDIN_STATE=$D/services.state
CONFIG
echo "SSH stand-in: $(id -un)@127.0.0.1:$PORT, key $D/id_rsa"
exec /usr/sbin/sshd -D -e -f "$D/sshd_config"
