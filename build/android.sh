#!/usr/bin/env bash
# Build steps that Maven has no plugin for, run in generate-sources:
#  1. the classes of each AAR (unpacked by maven-dependency-plugin) onto the class path,
#  2. aapt: R.java for the app, for quarivik.jeeoplus.core and for each library, and the resource
#     package that Robolectric reads (com/android/tools/test_config.properties),
#  3. protoc for src/main/proto,
#  4. the native stand-in libraries of stubs/native.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

# 1. AAR classes (maven-dependency-plugin copies the AARs to target/aar/main and target/aar/test)
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for a in "$target"/aar/$scope/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}/
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$a" -d "$d"; fi
    for jar in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$out"; fi
    done
  done
done

# 2. resources
res_args=(-S "$base/src/main/res")
packages=quarivik.jeeoplus.core
for d in "$target"/aar/main/*/; do
  [ -d "$d" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  # androidx.core (for flexbox) repeats support-compat's resources in incompatible formats:
  # its R is generated from those of support-compat.
  if [ -d "${d}res" ] && [[ "$pkg" != androidx.* ]]; then res_args+=(-S "${d}res"); fi
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
mkdir -p "$base/src/main/res" "$base/src/main/assets" "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  -A "$base/src/main/assets" -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"
# the tree holds quarivik/jeeoplus/Manifest.java itself
rm -f "$target/generated-sources/r/quarivik/jeeoplus/Manifest.java"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=quarivik.jeeoplus
PROPS

# 3. protobuf messages
mkdir -p "$target/generated-sources/proto"
if [ -d "$base/src/main/proto" ]; then
  mapfile -t protos < <(find "$base/src/main/proto" -name '*.proto' | sort)
  [ ${#protos[@]} -gt 0 ] && protoc -I "$base/src/main/proto" --java_out="$target/generated-sources/proto" "${protos[@]}"
fi

# 4. native stand-ins
mkdir -p "$target/native"
if [ -d "$base/stubs/native" ]; then
  jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  for c in "$base"/stubs/native/*.c; do
    [ -f "$c" ] || continue
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$(basename "$c" .c).so" "$c"
  done
fi
