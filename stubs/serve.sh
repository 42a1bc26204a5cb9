#!/bin/sh
# Stand-in for the host of the app's feeds, the podcast audio, the radio streams and the radio
# status page (7.html): a static file server on http://localhost:8089/ over stubs/www, the
# address the app's URL resources point at.
exec python3 -m http.server 8089 --bind localhost --directory "$(dirname "$0")/www"
