// Stand-in of the host platform's API: the filter container of a list.
package kd.bos.filter;

public class FilterContainer extends kd.bos.form.control.Control {
}
