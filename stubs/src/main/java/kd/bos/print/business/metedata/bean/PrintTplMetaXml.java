// Stand-in of the host platform's API: a print template as it is moved between data centers.
package kd.bos.print.business.metedata.bean;

public class PrintTplMetaXml {
}
