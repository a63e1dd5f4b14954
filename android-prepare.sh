#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AndroidX .aar libraries, makes R and the resource apk
# with Debian's aapt, builds native-lib for the host JVM, and makes the stand-ins' HTTPS certificate.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
cd "$base"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/android" "$target/generated-sources/r"

unpack() { # aar, classes dir; prints the aar's package when it has resources
    local dir="$target/aar/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; done
    fi
    return 0
}

res_args=()
packages=()
IFS=: read -ra aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
    unpack "$aar" "$target/classes"
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
IFS=: read -ra test_aars < "$target/test-aars.txt" || true
for aar in "${test_aars[@]}"; do
    [[ " ${aars[*]} " == *" $aar "* ]] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/android/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name '*.java')

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/android/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/android/assets
android_custom_package=com.dordevex.vkbackup
EOF
mkdir -p "$target/android/assets"

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
cmake -S src/main/cpp -B "$target/native-build" -DJAVA_HOME="$java_home" \
    -DCMAKE_LIBRARY_OUTPUT_DIRECTORY="$target/native" -DCMAKE_BUILD_TYPE=Release > /dev/null
cmake --build "$target/native-build" > /dev/null

[ -f "$target/stubs.jks" ] || keytool -genkeypair -keystore "$target/stubs.jks" -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 > /dev/null 2>&1
