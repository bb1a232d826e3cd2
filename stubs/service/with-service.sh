#!/bin/bash
# Stand-in for the taxi service: builds and runs stubs/service (HTTPS 443, TCP 11220, control 8099).
# Usage, from the project root: stubs/service/with-service.sh [command...]
# With a command: runs it while the service runs in the background, then stops the service and
# exits with the command's status. Without one: runs the service in the foreground.
set -e
cd "$(dirname "$0")/../.."
out=target/service
mkdir -p "$out" target/service-classes
javac -nowarn -encoding UTF-8 --release 17 -d target/service-classes stubs/service/*.java

# TLS key for every host of the hosts file, and a trust store for the clients (password changeit)
if [ ! -f "$out/server.p12" ] || [ stubs/service/hosts -nt "$out/server.p12" ]; then
    rm -f "$out/server.p12" "$out/trust.p12" "$out/server.pem"
    san=$(tr ' ' '\n' < stubs/service/hosts | grep -v '^[0-9.]*$' | sed 's/^/dns:/' | paste -sd, -)
    keytool -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12 \
        -keystore "$out/server.p12" -storepass changeit -keypass changeit \
        -dname "CN=sdk.taxi.example" -ext "SAN=$san,ip:127.0.0.1" >/dev/null 2>&1
    keytool -exportcert -rfc -alias service -keystore "$out/server.p12" -storepass changeit \
        -file "$out/server.pem" >/dev/null 2>&1
    keytool -importcert -noprompt -alias service -file "$out/server.pem" -storetype PKCS12 \
        -keystore "$out/trust.p12" -storepass changeit >/dev/null 2>&1
fi

run="java -cp target/service-classes stubservice.TaxiService ${SERVICE_ARGS:-}"
[ $# -eq 0 ] && exec $run

$run > "$out/service.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
trap 'exit 143' TERM INT
tries=0
until grep -q '^taxi service stand-in:' "$out/service.log" && kill -0 $pid 2>/dev/null; do
    if ! kill -0 $pid 2>/dev/null || [ $tries -ge 300 ]; then
        echo "taxi service stand-in did not start, see $out/service.log" >&2
        cat "$out/service.log" >&2
        exit 1
    fi
    tries=$((tries + 1))
    sleep 0.1
done
set +e
"$@"
status=$?
exit $status
