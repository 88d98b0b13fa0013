#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aar dependencies onto the class path,
# makes R and resources.ap_ with Debian's aapt, writes Robolectric's test_config.properties and
# the stub server's TLS key store and the hosts file pointing the app's hosts at the stub.
# Usage: android-build.sh <keystore path> [stub address]
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
KEYSTORE="$1"
STUB_IP="${2:-127.0.0.1}"
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x
res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $T/resources.ap_
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v '^warning' || true
[ -f $T/resources.ap_ ] || { echo "aapt failed"; exit 1; }
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.syrevan.LifeStyle
PROPS
sed "s/^127\.0\.0\.1 /$STUB_IP /" stubs/hosts > $T/hosts
if [ ! -f "$KEYSTORE" ]; then
  san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -keystore "$KEYSTORE" -storepass stubpass -keypass stubpass -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=gym-stub" -ext "SAN=$san" >/dev/null 2>&1
fi
