#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources): Maven can't use .aar files, so this
# unpacks the aars copied to target/aars (support classes onto the main class path, Robolectric's
# androidx.test ones onto the test class path), then Debian's aapt makes R.java and the resource apk
# from src/main/res and the aars' res, and writes the config that tells Robolectric where they are.
set -euo pipefail
base=$1
target=$base/target
work=$target/aar
gen=$target/generated-sources/r
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res_args=()
pkgs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  case $name in
    com.android.support.*) out=$target/classes ;;
    *) out=$target/test-classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mirofen.googleinstall
CONF
