#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin did: puts the classes of every AAR on the class path
# (Mosby rewritten to AndroidX), merges the manifests, and compiles the resources with Debian's aapt
# into R classes and target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Nothing to do when the resources are newer than everything they are made from
if [ -f "$T/resources.ap_" ] && [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml -newer "$T/resources.ap_" | head -1)" ]; then
    exit 0
fi

[ -s "$T/tools.cp" ] || mvn -q -B -f build/tools.xml dependency:build-classpath -Dmdep.outputFile="$T/tools.cp"
TOOLS=$(cat "$T/tools.cp")

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=()
packages=(com.quavaren.exomediaservice)
manifests=()

# unpack <aar> <class dir>
unpack() {
    local aar=$1 name
    name=$(basename "$aar" .aar)
    local dir=$T/aars/$name
    if [[ $name == mvp-* ]]; then
        java -cp "$TOOLS" build/Jetify.java "$aar" "$T/aars/$name-androidx.aar"
        aar=$T/aars/$name-androidx.aar
    fi
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    manifests+=("$dir/AndroidManifest.xml")
}

IFS=: read -r -a aars <<< "$(cat "$T/aars.txt")"
for aar in "${aars[@]}"; do unpack "$aar" "$T/classes"; done
IFS=: read -r -a test_aars <<< "$(cat "$T/test-aars.txt")"
for aar in "${test_aars[@]}"; do
    [[ ":$(cat "$T/aars.txt"):" == *":$aar:"* ]] || unpack "$aar" "$T/test-classes"
done

java -cp "$TOOLS" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
    --libs "$(IFS=:; echo "${manifests[*]}")" --placeholder applicationId=com.quavaren.encouragingradio \
    --out "$T/AndroidManifest.xml" > "$T/manifest-merger.log" 2>&1 || { cat "$T/manifest-merger.log"; exit 1; }

aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.quavaren.encouragingradio
PROPS
