package unnamed;

/**
 * What the policy wants done with a flow: 1 block (blank 404), 2 buffer the response body and
 * process it when complete, 4 notify the user with the message, 16 hash the response body,
 * 32 send the rewritten request, 64 wait for the rest of the request header.
 */
public class FlowState {
    private final int flags;
    private final String message;

    public FlowState() {
        this(0, null);
    }

    public FlowState(int flags, String message) {
        this.flags = flags;
        this.message = message;
    }

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public int getFlags() {
        return flags;
    }

    public String getMessage() {
        return message;
    }
}
