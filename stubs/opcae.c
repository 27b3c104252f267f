/* Stand-in for the native OPC AE library "ts-gallagher-opcae" and the OPC AE server behind it:
 * it connects and delivers no message. */
void initialize(void *log, void *msg, void *err) {}
void free_p(void *p) {}
void cleanup(void) {}
int connect_server(void) { return 0; }
int peek_message(void) { return 0; }
