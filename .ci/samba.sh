#!/usr/bin/env bash
# Runs a command beside a throw-away Samba server for the SMB (NAS) tests:
#   bash .ci/samba.sh mvn -B test
# Installs samba and smbclient when missing (needs root), writes an smb.conf in a temporary folder
# (127.0.0.1 only, port 445, SMB2 and later, one user with a password made here, one writable share),
# starts smbd and samba-dcerpcd (which answers the SRVSVC share listing), exports SMB_HOST, SMB_USER,
# SMB_PASSWORD and SMB_SHARE for the tests, runs the command and stops both servers by their pids.
set -euo pipefail

if ! command -v smbd >/dev/null || ! command -v smbclient >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y samba smbclient
fi

dir=$(mktemp -d)
chmod 755 "$dir"
user=smbtest
password=$(head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n')
id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
mkdir -p "$dir/media" "$dir/private" "$dir/state" "$dir/cache" "$dir/lock" "$dir/run"
chown "$user" "$dir/media"

cat > "$dir/smb.conf" <<CONF
[global]
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 445
  server min protocol = SMB2
  server role = standalone server
  passdb backend = tdbsam:$dir/private/passdb.tdb
  private dir = $dir/private
  state directory = $dir/state
  cache directory = $dir/cache
  lock directory = $dir/lock
  pid directory = $dir/run
  ncalrpc dir = $dir/run/ncalrpc
  log file = $dir/smbd.log
  disable spoolss = yes
  rpc start on demand helpers = no
  load printers = no

[media]
  path = $dir/media
  read only = no
  valid users = $user
  force user = $user
CONF

printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$dir/smb.conf" -s -a "$user" >/dev/null
# smbd would start samba-dcerpcd on demand and leave it running after the run: it is started here.
# Each server makes its own process group, which it signals when it stops.
/usr/libexec/samba/samba-dcerpcd --foreground --libexec-rpcds -s "$dir/smb.conf" &
rpcd=$!
smbd --foreground -s "$dir/smb.conf" &
pid=$!
# set +e: the stopped servers' statuses must neither cut the clean-up short nor replace the command's.
trap 'set +e; kill "$pid" "$rpcd" 2>/dev/null; wait "$pid" "$rpcd" 2>/dev/null; rm -rf "$dir"' EXIT
for _ in $(seq 50); do
  smbclient -s "$dir/smb.conf" -U "$user%$password" -L 127.0.0.1 >/dev/null 2>&1 && break
  sleep 0.2
done

export SMB_HOST=127.0.0.1 SMB_USER=$user SMB_PASSWORD=$password SMB_SHARE=media
"$@"
