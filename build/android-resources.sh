#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR dependencies that Maven copied to target/aars,
# puts their classes on the main or test class path, links all Android resources with Debian's
# aapt into every R class and target/resources.ap_, and writes BuildConfig.
# Arguments: DEBUG flag, AppOps origin, AppOps app key.
set -euo pipefail
debug=$1 origin=$2 app_key=${3:-}
target=target
framework=/usr/share/android-framework-res/framework-res.apk
generated=$target/generated-sources/android
rm -rf "$target/aar" "$generated"
mkdir -p "$target/aar" "$generated" "$target/classes" "$target/test-classes"

resources=()
packages=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -q -o "$aar" -d "$dir"
  destination=$target/test-classes
  [ -f "$target/aars/main/$name.aar" ] && destination=$target/classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$destination"
  done
  [ "$destination" = "$target/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # framework-res is API 29: drop newer framework attrs; old aapt wants <item type="id">.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e '/android:lStar/d' \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${resources[@]}" \
  --extra-packages "$extra" -J "$generated" -F "$target/resources.ap_"

mkdir -p "$generated/com/example/movielab"
cat > "$generated/com/example/movielab/BuildConfig.java" <<JAVA
package com.example.movielab;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.movielab";
  public static final boolean DEBUG = $debug;
  public static final String APPOPS_ORIGIN = "$origin";
  public static final String APPOPS_APP_KEY = "$app_key";

  private BuildConfig() {}
}
JAVA
