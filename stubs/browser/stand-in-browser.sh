#!/bin/sh
# A stand-in for the user's web browser, registered as the desktop's default browser by
# xdg/data/applications/stand-in-browser.desktop and xdg/config/mimeapps.list (see desktop-run.sh).
# It fetches the URL it is given and follows the redirects, as a user who approves would: on a sign-in
# page (a post form with a username field) it signs in as $STAND_IN_BROWSER_USER (default user1).
page=$(mktemp)
trap 'rm -f "$page"' EXIT
fetch() {
    curl -sS -L --max-redirs 10 --max-time 30 -o "$page" -w '%{url_effective}' "$@"
}
url=$(fetch "$1") || exit 1
if grep -qi '<form method="post"' "$page" && grep -qi 'name="username"' "$page"; then
    fetch --data-urlencode "username=${STAND_IN_BROWSER_USER:-user1}" "$url" >/dev/null || exit 1
fi
