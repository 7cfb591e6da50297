// Stand-in of the host platform's API: the kinds of messages.
package kd.bos.form;

public enum MessageTypes {
    Default
}
