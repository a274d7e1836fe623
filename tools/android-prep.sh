#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the AndroidX AARs' classes on the class paths,
# packs the app's and the libraries' resources with Debian's aapt into target/app.ap_, compiles the
# libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP=com.briverel.bountyboard
rm -rf "$T/aar-x" "$T/gen" "$T/shim"
mkdir -p "$T/aar-x" "$T/gen" "$T/shim/res/values" "$T/classes" "$T/test-classes/com/android/tools"

# AAR classes: main AARs onto target/classes, test-only ones onto target/test-classes.
res_dirs=()
pkgs=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  # The test scope lists the main AARs again; each is unpacked once, onto the main class path.
  [ -d "$dir" ] && continue
  unzip -q -o "$aar" -d "$dir"
  dest="$T/classes"
  case "$aar" in */aar/test/*) dest="$T/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
  done
  if [ "$dest" = "$T/classes" ] && [ -f "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    # Debian's aapt rejects <id name="x"/>: write it as <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# framework-res.apk (API 29) lacks android:lStar (API 31), which androidx.core names: a shim
# package "android" declares it under its real id.
cat > "$T/shim/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/shim/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/shim/AndroidManifest.xml" -S "$T/shim/res" -F "$T/shim/shim.apk"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$FW" -I "$T/shim/shim.apk" --extra-packages "$extra" -J "$T/gen" -F "$T/app.ap_" \
  2> >(grep -v "is beyond type entryCount" >&2)

# The first commit's R.java stays the app's R: aapt's ids must match it.
gen_r="$T/gen/${APP//.//}/R.java"
python3 - "$gen_r" "src/main/java/${APP//.//}/R.java" <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m and cls: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
gen, app = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.{c}.{n}: aapt 0x{gen.get((c, n), 0):08x} != R.java 0x{v:08x}" for (c, n), v in app.items() if gen.get((c, n)) != v]
if bad: sys.exit("resource ids differ from R.java:\n" + "\n".join(bad))
PY
rm "$gen_r"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$APP
PROPS
