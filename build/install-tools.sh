#!/usr/bin/env bash
# Installs the Debian packages the build needs: aapt (resource table and R classes),
# android-framework-res (the framework resources aapt links against), unzip (AAR unpacking) and
# apksigner (v2-signs the APKs the update test builds).
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v apksigner >/dev/null \
  || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  $SUDO apt-get install -y -qq aapt android-framework-res unzip apksigner
fi
