// Stand-in of the host platform's API: a process that could not be imported, and why.
package kd.bos.workflow.validation;

public class ValidationError {
    private final String number;
    private final String message;

    public ValidationError(String number, String message) {
        this.number = number;
        this.message = message;
    }

    @Override
    public String toString() {
        return number + ": " + message;
    }
}
