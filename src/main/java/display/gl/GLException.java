/*
 * A runtime exception whose full text joins source and subject, while getMessage returns only the
 * subject.
 */
package display.gl;

public class GLException extends RuntimeException {
    private final String source;
    private final String subject;

    GLException(String source, String subject) {
        super(source + " " + subject);
        this.source = source;
        this.subject = subject;
    }

    @Override
    public String getMessage() {
        return subject;
    }
}
