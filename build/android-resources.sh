#!/usr/bin/env bash
# Build step (run by maven-antrun in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class path, generates
# the R classes with Debian's aapt and makes the stub server's TLS keys.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of .aar files, $2 = classes folder
  for aar in "$target/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/unpacked/$1/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$dir/res/values" ]; then # aapt v1 rejects the <id name="x"/> shorthand
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
    fi
  done
}
mkdir -p "$target/classes" "$target/test-classes"
unpack aars "$target/classes"
unpack test-aars "$target/test-classes"

res=() packages=()
[ -d src/main/res ] && res+=(-S src/main/res)
for dir in "$target"/unpacked/aars/*; do
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # these two R classes are the project's own sources and keep their values
  case "$package" in androidx.recyclerview|fr.galdalio.shared) ;; *) packages+=("$package") ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# TLS for the stub server: one key for the three hosts, and a trust store that holds its certificate
tls="$target/stub-tls"
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=streaming.example \
    -ext SAN=dns:streaming.example,dns:media.example,dns:updates.example,dns:localhost
  keytool -exportcert -keystore "$tls/server.p12" -storepass changeit -alias stub -file "$tls/stub.cer"
  keytool -importcert -noprompt -keystore "$tls/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$tls/stub.cer"
fi
