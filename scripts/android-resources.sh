#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path and runs Debian's aapt over the app's
# and the AARs' resources: it writes R.java (app and libraries) and target/resources.ap_.
# Called by Maven in generate-sources: $1 = target dir, $2 = generated R source dir.
set -euo pipefail
mkdir -p "$1" "$2"
target=$(cd "$1" && pwd)
gen=$(cd "$2" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"
res_args=()
packages=()

unpack() { # $1 = aar file, $2 = classes dir; echoes the unpacked dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -d "$dir/res" ]; then
      # Debian's aapt does not know AAPT2's <id name="x"/>
      grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && unzip -q -o "$jar" -x 'META-INF/*')
  done
  echo "$dir"
}

for f in $(tr ':' ' ' < "$target/aars-main.txt"); do
  dir=$(unpack "$f" "$target/classes")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
done
for f in $(tr ':' ' ' < "$target/aars-test.txt"); do
  unpack "$f" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
