#!/bin/sh
# Run by Maven in generate-sources: explodes the AARs that copy-dependencies left in target/aar,
# puts their classes on the class path, and builds R and the resource apk with Debian's aapt.
# Usage: aapt.sh <basedir> <target dir> <android-all jar>
set -e
base="$1"; target="$2"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
cd "$target/aar"
res=""; pkgs=""
for aar in *.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"; mkdir "$dir"; (cd "$dir" && jar xf "../$aar")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$target/classes" && jar xf "$target/aar/$j"); fi
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads neither AAPT2's <id name=".."/> nor a format on an android: attr.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    res="$res -S $target/aar/$dir/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" $res \
  -A "$base/src/main/assets" --extra-packages "${pkgs#:}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# Robolectric's binary resource mode reads these from the test class path.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cylerex.livecaption
PROPS
echo "org.robolectric\:android-all\:15-robolectric-14663667-2=$3" > "$target/test-classes/robolectric-deps.properties"
