// Stand-in of the host platform's API: how serious a validation error is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
