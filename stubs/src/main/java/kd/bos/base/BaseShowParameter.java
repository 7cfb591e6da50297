// Stand-in of the host platform's API: opens a base data form on one object.
package kd.bos.base;

public class BaseShowParameter extends kd.bos.bill.BillShowParameter {
}
