#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources (from the
# project root, after maven-dependency-plugin wrote the AAR lists). Steps, each skipped when
# its inputs did not change:
#  1. target/generated-sources/app-src: one symlink per top-level dir of src/main/java except
#     layout/ (kept in the repo, not compiled): the pom's sourceDirectory, for kotlinc and javac.
#  2. unpack AARs: classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes)
#  3. copy app + AAR res, apply the aapt v1 rewrites, aapt package -> R.java + resources.ap_
#  4. com/android/tools/test_config.properties for Robolectric
#  5. target/test-tls: localhost key (PKCS12) and a truststore with its certificate
# Needs the Debian packages aapt, android-framework-res, unzip.
set -euo pipefail

T=target
A=$T/android                          # work dir (the AAR lists are written here by Maven)
R_DIR=$T/generated-sources/r
SRC_DIR=$T/generated-sources/app-src
CONF_DIR=$T/generated-test-resources/robolectric/com/android/tools
TLS_DIR=$T/test-tls
TLS_PASS=changeit
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
ROOT=$PWD
SELF=${BASH_SOURCE[0]}

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f $FRAMEWORK ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

aars() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }

# 1. Source tree without layout/ (new top-level dirs are picked up automatically)
rm -rf "$SRC_DIR"; mkdir -p "$SRC_DIR"
for d in src/main/java/*/; do
  d=${d%/}; [ "${d##*/}" = layout ] || ln -s "$ROOT/$d" "$SRC_DIR/${d##*/}"
done

# 2. AAR classes. The list copy in the destination marks it as done.
explode() { # list-file dest-dir
  local list=$1 dest=$2 aar x
  mkdir -p "$dest"
  cmp -s "$list" "$dest/.aars" && [ -d $A/aar ] && return 0
  for aar in $(aars "$list"); do
    x=$A/aar/$(basename "$aar" .aar)
    rm -rf "$x"; mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
  done
  cp "$list" "$dest/.aars"
}
explode $A/aars-main.txt $T/classes
explode $A/aars-test.txt $T/test-classes

# 3. Resources: relink when the app's res/manifest, the AAR list or this script changed.
STAMP=$A/aapt.stamp
if [ ! -f $STAMP ] || [ ! -d $R_DIR ] || ! cmp -s $A/aars-main.txt $A/aars-main.linked \
   || [ -n "$(find src/main/res $MANIFEST "$SELF" -newer $STAMP -print -quit)" ]; then
  rm -rf $STAMP $A/res $R_DIR; mkdir -p $A/res $R_DIR
  cp -r src/main/res $A/res/0-app
  sdirs=(-S $A/res/0-app) pkgs=()
  for aar in $(aars $A/aars-main.txt); do
    name=$(basename "$aar" .aar); x=$A/aar/$name
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      cp -r "$x/res" "$A/res/$name"; sdirs+=(-S "$A/res/$name")
    fi
  done
  # aapt v1 rewrites (see BUILD-NOTES.md)
  find $A/res -path '*/values*/*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
    -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  find $A/res -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  pkg=$(grep -o 'package="[^"]*"' $MANIFEST | head -1 | cut -d'"' -f2)
  sed "s/\${applicationId}/$pkg/g" $MANIFEST > $A/AndroidManifest.xml
  extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$pkg" | sort -u | paste -sd:)
  aapt package -f -m --auto-add-overlay --max-res-version 30 -M $A/AndroidManifest.xml \
    "${sdirs[@]}" -I $FRAMEWORK -J $R_DIR --extra-packages "$extra" -F $A/resources.ap_ 2>&1 \
    | { grep -v '^max res 30, skipping' || true; }
  cp $A/aars-main.txt $A/aars-main.linked
  touch $STAMP
fi

# 4. Robolectric's view of the app (binary resources)
mkdir -p $CONF_DIR
cat > $CONF_DIR/test_config.properties.new <<EOF
android_merged_manifest=$ROOT/$A/AndroidManifest.xml
android_resource_apk=$ROOT/$A/resources.ap_
android_custom_package=$(grep -o 'package="[^"]*"' $MANIFEST | head -1 | cut -d'"' -f2)
EOF
cmp -s $CONF_DIR/test_config.properties.new $CONF_DIR/test_config.properties \
  && rm $CONF_DIR/test_config.properties.new \
  || mv $CONF_DIR/test_config.properties.new $CONF_DIR/test_config.properties

# 5. TLS for HTTPS tests against localhost (made once)
if [ ! -f $TLS_DIR/localhost.p12 ] || [ ! -f $TLS_DIR/truststore.p12 ]; then
  KEYTOOL=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
  rm -rf $TLS_DIR; mkdir -p $TLS_DIR
  out=$( { $KEYTOOL -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
      -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 \
      -storetype PKCS12 -keystore $TLS_DIR/localhost.p12 -storepass $TLS_PASS -keypass $TLS_PASS &&
    $KEYTOOL -exportcert -alias localhost -keystore $TLS_DIR/localhost.p12 -storepass $TLS_PASS \
      -rfc -file $TLS_DIR/localhost.crt &&
    $KEYTOOL -importcert -noprompt -alias localhost -file $TLS_DIR/localhost.crt \
      -storetype PKCS12 -keystore $TLS_DIR/truststore.p12 -storepass $TLS_PASS; } 2>&1 ) \
    || { echo "$out" >&2; rm -rf $TLS_DIR; exit 1; }
fi
