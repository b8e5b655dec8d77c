# Stand-in for the node's SBDX gateway script: it drives the gateway CLI stand-in stubs/mgw_cli.py (127.0.0.1:2324).
# Expect script of NGXDataCollector (sed puts the gateway's address for #IP, then pipes it to expect):
# logs in to the SBDX gateway's CLI and prints "show pri #SLOTNO".
set timeout 20
spawn telnet #IP 2324
expect "login:"
send "admin\r"
expect "Password:"
send "admin\r"
expect "SBDX> "
send "show pri #SLOTNO\r"
expect "SBDX> "
send "exit\r"
expect eof
