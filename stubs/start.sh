#!/usr/bin/env bash
# Starts the MovieLab stand-ins (stubs/standin.py: MacCMS API stand-in, media and
# posters, AppOps stand-in) on 127.0.0.1:443 (TLS) and 127.0.0.1:80. A local test
# double, not the real services. Idempotent: makes whatever is missing in stubs/run/
# (certificate with every name in stubs/hosts, trust store, media via ffmpeg), then
# starts the server in the background (pid in stubs/run/standin.pid) and waits until
# both ports answer. Usage (from the repo root): bash stubs/start.sh
set -euo pipefail
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$STUBS/run"
PASS=changeit
mkdir -p "$RUN"

if [ -f "$RUN/standin.pid" ] && kill -0 "$(cat "$RUN/standin.pid")" 2>/dev/null; then
  echo "stand-in already running (pid $(cat "$RUN/standin.pid"))"
  exit 0
fi

# 1. Certificate, PEM files for Python, trust store for the JVM. Remade when stubs/hosts changes.
if [ ! -f "$RUN/truststore.p12" ] || [ ! -f "$RUN/standin-key.pem" ] || [ ! -f "$RUN/standin-cert.pem" ] \
   || [ "$STUBS/hosts" -nt "$RUN/standin.p12" ]; then
  rm -f "$RUN/standin.p12" "$RUN/truststore.p12" "$RUN/standin-cert.pem" "$RUN/standin-key.pem"
  san="$(awk '!/^[[:space:]]*#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$STUBS/hosts")ip:127.0.0.1"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -startdate -1d \
    -dname "CN=MovieLab stand-in, O=MovieLab test double" -ext "SAN=$san" \
    -keystore "$RUN/standin.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" 2>/dev/null
  keytool -exportcert -rfc -alias standin -keystore "$RUN/standin.p12" -storetype PKCS12 \
    -storepass "$PASS" -file "$RUN/standin-cert.pem" 2>/dev/null
  (umask 077; openssl pkcs12 -in "$RUN/standin.p12" -passin "pass:$PASS" -nocerts -nodes \
    | openssl pkey -out "$RUN/standin-key.pem")
  keytool -importcert -noprompt -alias standin -file "$RUN/standin-cert.pem" \
    -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass "$PASS" 2>/dev/null
  echo "made certificate for: $san"
fi

# 2. Short real media: two HLS clips (2 s segments) and two MP4 clips.
make_hls() { # name video-source tone-Hz
  local dir="$RUN/media/hls/$1" tmp="$RUN/media/hls/.$1.tmp"
  rm -rf "$tmp"; mkdir -p "$tmp"
  ffmpeg -loglevel error -y -f lavfi -i "$2=size=640x360:rate=25:duration=6" \
    -f lavfi -i "sine=frequency=$3:duration=6" -c:v libx264 -pix_fmt yuv420p -g 50 -keyint_min 50 \
    -c:a aac -b:a 64k -shortest -f hls -hls_time 2 -hls_list_size 0 -hls_playlist_type vod \
    -hls_segment_filename "$tmp/seg%d.ts" "$tmp/index.m3u8"
  rm -rf "$dir"; mv "$tmp" "$dir"
}
make_mp4() { # name video-source tone-Hz
  mkdir -p "$RUN/media/mp4"
  ffmpeg -loglevel error -y -f lavfi -i "$2=size=640x360:rate=25:duration=4" \
    -f lavfi -i "sine=frequency=$3:duration=4" -c:v libx264 -pix_fmt yuv420p -c:a aac -b:a 64k \
    -shortest -movflags +faststart "$RUN/media/mp4/.$1.tmp.mp4"
  mv "$RUN/media/mp4/.$1.tmp.mp4" "$RUN/media/mp4/$1.mp4"
}
if [ ! -f "$RUN/media/hls/a/index.m3u8" ] || [ ! -f "$RUN/media/hls/b/index.m3u8" ] \
   || [ ! -f "$RUN/media/mp4/a.mp4" ] || [ ! -f "$RUN/media/mp4/b.mp4" ]; then
  if ! command -v ffmpeg >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq ffmpeg >/dev/null
  fi
  make_hls a testsrc 440
  make_hls b smptebars 660
  make_mp4 a testsrc2 523
  make_mp4 b rgbtestsrc 330
  echo "made media in $RUN/media"
fi

# 3. Start the server (it makes the poster and AppOps PNGs itself) and wait for both ports.
rm -f "$RUN/standin.pid"
cd "$STUBS"
setsid python3 "$STUBS/standin.py" >>"$RUN/standin.log" 2>&1 </dev/null &
launched=$!
for _ in $(seq 1 100); do
  if [ -f "$RUN/standin.pid" ] && python3 - "$RUN/standin-cert.pem" <<'PY' 2>/dev/null
import ssl, sys, urllib.request
ctx = ssl.create_default_context(cafile=sys.argv[1])
for url in ("https://127.0.0.1:443/", "http://127.0.0.1:80/"):
    urllib.request.urlopen(url, timeout=2, context=ctx if url.startswith("https") else None).read()
PY
  then
    echo "stand-in running (pid $(cat "$RUN/standin.pid")): https://127.0.0.1:443 and http://127.0.0.1:80, log $RUN/standin.log"
    exit 0
  fi
  if ! kill -0 "$launched" 2>/dev/null && ! { [ -f "$RUN/standin.pid" ] && kill -0 "$(cat "$RUN/standin.pid")" 2>/dev/null; }; then
    break
  fi
  sleep 0.2
done
echo "stand-in did not start; last log lines:" >&2
tail -n 20 "$RUN/standin.log" >&2
exit 1
