// Stand-in of the host platform's API: a filter condition.
package kd.bos.entity.filter;

public class FilterCondition {
}
