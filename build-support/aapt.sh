#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources).
#
#  1. unpacks every AAR that dependency:copy-dependencies put in $AAR_FILES
#     (the dependency plugin has no 'aar' unarchiver) into <aar-dir>/<group path>/<artifact>/<version>/
#     and rewrites the few aapt2-only spellings in their res/ that aapt v1 rejects;
#  2. runs Debian's aapt (v1) once over src/main/res plus every AAR's res/ (overlays), against
#     the Debian framework-res.apk (API 29), giving
#       - R.java for the app package (ids fixed by src/main/res/values/public.xml are kept),
#       - the resources apk (.ap_) that Robolectric's binary resource mode loads,
#       - R.txt (all final ids);
#  3. writes an R.java for every AAR package whose R.txt is non-empty (library code references
#     its own R, which classes.jar does not contain) holding only that library's symbols with the
#     app's final values (what the Android Gradle plugin does), and a full copy of the app R for
#     each extra own package.
#
# Env:   AAPT (aapt binary, default aapt), JAR (JDK jar tool, used where unzip is missing),
#        AAR_FILES (dir of the copied .aar files, default <aar-dir>/../aar-files)
# Usage: aapt.sh <basedir> <aar-dir> <r-out-dir> <ap_-file> <framework-res.apk> <extra-pkgs a:b:c> [min-sdk]
set -euo pipefail

basedir=$1; aar_dir=$2; r_out=$3; ap_file=$4; framework=$5; extra_own=$6; min_sdk=${7:-21}
aapt_bin=${AAPT:-aapt}
jar_bin=${JAR:-jar}
aar_files=${AAR_FILES:-$(dirname "$aar_dir")/aar-files}

command -v "$aapt_bin" >/dev/null 2>&1 || { echo "aapt.sh: '$aapt_bin' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "aapt.sh: framework res '$framework' not found (apt-get install android-framework-res)" >&2; exit 1; }

# ---------------------------------------------------------------------------------------------
# 1. unpack + sanitize
#
# AAR resources are written for aapt2. Rewrite the aapt2-only spellings that have an exact
# aapt v1 equivalent (done once, on the unpacked copy):
#   <id name="x"/>                                  ->  <item type="id" name="x"/>
#   <attr format="float" name="android:alpha"/>     ->  <attr name="android:alpha"/>   (in declare-styleable)
#   attr="@id/x" in layouts etc. (forward reference) ->  attr="@+id/x"  (aapt2 collects ids first, aapt v1 doesn't)
sanitize_res() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr )format="[^"]*" (name="android:[^"]*")#\1\2#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g'
  find "$res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#="@id/#="@+id/#g'
}

declare -a lib_dirs=()
while IFS= read -r aar; do
  rel=${aar#"$aar_files"/}
  d="$aar_dir/$(dirname "$rel")"
  if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    if command -v unzip >/dev/null 2>&1; then unzip -q -o "$aar" -d "$d"; else (cd "$d" && "$jar_bin" xf "$aar"); fi
    sanitize_res "$d/res"
    touch "$d/.unpacked"
  fi
  lib_dirs+=("$d")
done < <(find "$aar_files" -name '*.aar' | LC_ALL=C sort)

# ---------------------------------------------------------------------------------------------
# 2. aapt
# App resources come first: with aapt v1 the left-most -S wins, later ones are overlays
# (--auto-add-overlay adds what only they define).
res_args=(-S "$basedir/src/main/res")
asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args+=(-A "$basedir/src/main/assets")
declare -A lib_rtxt=()          # package -> R.txt files
for d in "${lib_dirs[@]+"${lib_dirs[@]}"}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then asset_args+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(tr '\n' ' ' <"$d/AndroidManifest.xml" | grep -o 'package="[^"]*"' | head -1 | sed 's/package="\(.*\)"/\1/')
    [ -n "$pkg" ] && lib_rtxt[$pkg]="${lib_rtxt[$pkg]:-} $d/R.txt"
  fi
done

rm -rf "$r_out"
mkdir -p "$r_out" "$(dirname "$ap_file")"
symbols_dir="$(dirname "$ap_file")/aapt-symbols"
rm -rf "$symbols_dir"; mkdir -p "$symbols_dir"

set -x
"$aapt_bin" package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$min_sdk" \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  "${asset_args[@]+"${asset_args[@]}"}" \
  -J "$r_out" \
  --output-text-symbols "$symbols_dir" \
  -F "$ap_file"
{ set +x; } 2>/dev/null

# ---------------------------------------------------------------------------------------------
# 3. R classes for the libraries and for the extra own packages
app_pkg=$(tr '\n' ' ' <"$basedir/src/main/AndroidManifest.xml" | grep -o 'package="[^"]*"' | head -1 | sed 's/package="\(.*\)"/\1/')
app_r="$r_out/${app_pkg//.//}/R.java"
app_rtxt="$symbols_dir/R.txt"
[ -f "$app_r" ] && [ -f "$app_rtxt" ] || { echo "aapt.sh: aapt wrote no R.java/R.txt" >&2; exit 1; }

write_lib_r() {   # <package> <R.txt files...>
  local pkg=$1; shift
  local out="$r_out/${pkg//.//}"
  mkdir -p "$out"
  cat "$@" | LC_ALL=C sort -u | awk -v pkg="$pkg" -v app="$app_rtxt" '
    BEGIN {
      while ((getline line < app) > 0) {
        split(line, f, " ")
        if (f[1] == "int[]") { a = line; sub(/^[^{]*/, "", a); arr[f[3]] = a }
        else val[f[2] " " f[3]] = f[4]
      }
    }
    NF == 0 { next }
    {
      if ($1 == "int[]") {
        if (!($3 in arr)) { missing++; next }
        t = "styleable"; decl = "public static final int[] " $3 " = " arr[$3] ";"
      } else {
        k = $2 " " $3
        if (!(k in val)) { missing++; next }
        t = $2; decl = "public static final int " $3 " = " val[k] ";"
      }
      if (!(t in body)) order[++n] = t
      body[t] = body[t] "        " decl "\n"
    }
    END {
      print "/* Generated by aapt.sh from the AAR R.txt, with the app'"'"'s final resource ids. */"
      print "package " pkg ";\n\npublic final class R {\n    private R() {}"
      for (i = 1; i <= n; i++) printf "    public static final class %s {\n        private %s() {}\n%s    }\n", order[i], order[i], body[order[i]]
      print "}"
      if (missing) printf "aapt.sh: %s: %d symbols of its R.txt have no id in the app\n", pkg, missing > "/dev/stderr"
    }' > "$out/R.java"
}

for pkg in "${!lib_rtxt[@]}"; do
  [ "$pkg" = "$app_pkg" ] && continue
  # shellcheck disable=SC2086
  write_lib_r "$pkg" ${lib_rtxt[$pkg]}
done

IFS=: read -r -a own <<<"$extra_own"
for pkg in "${own[@]+"${own[@]}"}"; do
  [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] || continue
  mkdir -p "$r_out/${pkg//.//}"
  sed "s/^package ${app_pkg//./\\.};/package $pkg;/" "$app_r" > "$r_out/${pkg//.//}/R.java"
done

# ---------------------------------------------------------------------------------------------
# 4. BuildConfig for the app package (release values; version from the manifest)
manifest_attr() { tr '\n' ' ' <"$basedir/src/main/AndroidManifest.xml" | grep -o "android:$1=\"[^\"]*\"" | head -1 | sed 's/.*="\(.*\)"/\1/'; }
cat > "$r_out/${app_pkg//.//}/BuildConfig.java" <<JAVA
/* Generated by aapt.sh from the manifest. */
package $app_pkg;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "$app_pkg";
    public static final int VERSION_CODE = $(manifest_attr versionCode);
    public static final String VERSION_NAME = "$(manifest_attr versionName)";
}
JAVA

echo "aapt.sh: R classes: app $app_pkg, ${#lib_rtxt[@]} libraries, extra: ${extra_own:-none}; resources: $ap_file"
