#!/usr/bin/env bash
# Android build steps Maven has no plug-in for: unpacks the AARs that maven-dependency-plugin copied
# to TARGET/aar, puts their classes on the class paths (androidx test AARs on the test one only),
# runs Debian's aapt for R and TARGET/resources.ap_, writes Robolectric's test_config.properties,
# and makes the key and trust stores of the stand-in web site (stubs/server).
# Usage: tools/android-build.sh TARGET STOREPASS
set -euo pipefail
target=$1
storepass=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
while IFS= read -r aar; do
    rel=${aar#"$target/aar/"}
    dir="$target/aar-unpacked/${rel%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    classes="$target/classes"
    case "$rel" in androidx/*) classes="$target/test-classes" ;; esac
    # Exit code 11: the jar holds nothing but META-INF (an umbrella AAR such as support-v4).
    unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    case "$rel" in androidx/*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done < <(find "$target/aar" -name '*.aar' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=au.com.selvaria.ozradar2
EOF

# The stand-in site's certificate names the bureau's host; the app trusts it through the trust store.
if [ ! -f "$target/stub-truststore.p12" ]; then
    rm -f "$target/stub-keystore.p12" "$target/stub.cer"
    keytool -genkeypair -noprompt -alias site -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=www.bom.gov.au -ext SAN=dns:www.bom.gov.au,dns:localhost \
        -keystore "$target/stub-keystore.p12" -storetype PKCS12 -storepass "$storepass"
    keytool -exportcert -alias site -keystore "$target/stub-keystore.p12" -storepass "$storepass" \
        -file "$target/stub.cer"
    keytool -importcert -noprompt -alias site -file "$target/stub.cer" \
        -keystore "$target/stub-truststore.p12" -storetype PKCS12 -storepass "$storepass"
fi
