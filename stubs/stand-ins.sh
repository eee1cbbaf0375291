#!/bin/bash
# Starts the stand-ins (stubs/) on 127.0.0.1 for a try of the program on this machine, and prints
# the program's start command pointed at them. Ctrl-C stops them all.
#   Jellyfin server  http://127.0.0.1:8096 (UDP discovery 7359), serving the sample folder $SAMPLE
#   release manifest http://127.0.0.1:8097/latest.json
#   Sentry ingest    http://127.0.0.1:8098 (events listed at /events)
#   Trakt API        http://127.0.0.1:8099 (activate shown codes at /activate)
#   Seerr            http://127.0.0.1:5055
#   control plane    http://127.0.0.1:8100 (the Calrolia account; prints each emailed code; never paid)
#   NAS companion    http://127.0.0.1:48090 (beside the Jellyfin stand-in; Tailscale steps as links)
#   Plex server      http://127.0.0.1:32400 (GDM on UDP 32414)
#   plex.tv          http://127.0.0.1:8101 (link a shown PIN at /link)
#   Emby server      http://127.0.0.1:8102 (the same sample folder; no discovery: 7359 is Jellyfin's here)
set -e
cd "$(dirname "$0")/.."
SAMPLE=${SAMPLE:-/tmp/calrolia-sample}
mvn -B -q compile
trap 'kill 0' EXIT
run() { mvn -B -q exec:java -Dexec.mainClass="com.calrolia.stubs.$1" -Dexec.args="$2" & }
[ -d "$SAMPLE" ] || run jellyfin.JellyfinStandInKt "--make-sample $SAMPLE"
wait
run jellyfin.JellyfinStandInKt "--media $SAMPLE"
run update.ManifestStandInKt "--port 8097"
run sentry.SentryStandInKt "--port 8098"
run trakt.TraktStandInKt "--port 8099"
run seerr.SeerrStandInKt "--port 5055"
run controlplane.ControlPlaneStandInKt "--port 8100"
run companion.CompanionStandInKt "--media $SAMPLE --jellyfin http://127.0.0.1:8096 --control-plane http://127.0.0.1:8100"
run emby.EmbyStandInKt "--media $SAMPLE --port 8102 --discovery-port off"
run plex.PlexStandInKt "--media $SAMPLE --port 32400 --plex-tv-port 8101"
cat <<EOT
Start the program against them (another terminal, from $(pwd)):
  CALROLIA_CONTROL_PLANE_URL=http://127.0.0.1:8100 PATH=$(pwd)/stubs/bin:\$PATH MAVEN_OPTS="-Dcalrolia.discovery.host=127.0.0.1 -Ddebug.calrolia.latest_url=http://127.0.0.1:8097/latest.json -Dcalrolia.sentry.dsn=http://standin@127.0.0.1:8098/1 -Ddebug.calrolia.trakt_url=http://127.0.0.1:8099 -Dcalrolia.control_plane_url=http://127.0.0.1:8100 -Dcalrolia.plex_tv_url=http://127.0.0.1:8101" mvn -B -q package -Dmaven.test.skip exec:java -DaddOutputToClasspath=false
EOT
wait
