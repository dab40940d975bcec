#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that
# maven-dependency-plugin copied into target/aar-files, puts their classes on the class path,
# links the app's and the libraries' resources with aapt2 (R classes for the app and for each
# library), writes BuildConfig with the back-end settings, and tells Robolectric where the
# linked resources are.
# Arguments: server url, Parse application id, Parse client key.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
server_url=$1 app_id=$2 client_key=$3
framework=/usr/share/android-framework-res/framework-res.apk
manifest="$base/src/main/AndroidManifest.xml"
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
version_name=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$manifest" | head -1)
version_code=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' "$manifest" | head -1)

mkdir -p "$target/aar" "$target/aapt" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
packages=()
lib_zips=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x "META-INF/*.MF" "META-INF/*.SF" "META-INF/*.RSA" "META-INF/*.DSA" 2>/dev/null || true); fi
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x "META-INF/*.MF" "META-INF/*.SF" "META-INF/*.RSA" "META-INF/*.DSA" 2>/dev/null || true)
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o "$target/aapt/$name.zip"
        fi
        touch "$dir/.done"
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -f "$target/aapt/$name.zip" ] && lib_zips+=("$target/aapt/$name.zip")
done

rm -f "$target/aapt/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$target/aapt/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
# Written beside, then copied over only where changed, so that unchanged R classes keep their
# dates and the Kotlin compiler's incremental build stays small.
generated="$target/generated-sources/r-new"
rm -rf "$generated" && mkdir -p "$generated"
aapt2 link -I "$framework" --manifest "$manifest" --auto-add-overlay \
    -R "${lib_zips[@]}" -R "$target/aapt/app.zip" \
    -o "$target/resources.ap_" --java "$generated" --extra-packages "$extra"

pkg_dir="$generated/${app_package//.//}"
mkdir -p "$pkg_dir"
cat > "$pkg_dir/BuildConfig.java" <<JAVA
package $app_package;

/** Written by build-tools/android-prepare.sh from the pom's properties. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "$app_package";
    public static final int VERSION_CODE = $version_code;
    public static final String VERSION_NAME = "$version_name";
    public static final String SERVER_URL = "$server_url";
    public static final String PARSE_APPLICATION_ID = "$app_id";
    public static final String PARSE_CLIENT_KEY = "$client_key";
}
JAVA

(cd "$generated" && find . -type f) | while read -r f; do
    out="$target/generated-sources/r/$f"
    cmp -s "$generated/$f" "$out" || { mkdir -p "$(dirname "$out")"; cp "$generated/$f" "$out"; }
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$app_package
PROPS
