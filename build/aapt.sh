#!/usr/bin/env bash
# Unpacks the support library's AARs onto the class path and, for "main", has Debian's aapt write
# every R the code imports and the resources apk that Robolectric loads.
# Usage: aapt.sh main|test TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
kind=$1 target=$2 framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars/$kind
classes=$target/classes
[[ $kind == test ]] && classes=$target/test-classes
mkdir -p "$classes"
res_args=() packages=(com.bridato.syncdrive.android.ui com.minonia.mct.sdk com.bridato.syncdrive.android.launcher)
for aar in "$aars"/*.aar; do
  [[ -e $aar ]] || continue
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
[[ $kind == main ]] || exit 0
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" -S "$base/src/main/res" \
  "${res_args[@]}" --extra-packages "$extra"
