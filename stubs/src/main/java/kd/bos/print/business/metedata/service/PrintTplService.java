// Stand-in of the host platform's API: the service that keeps print templates.
package kd.bos.print.business.metedata.service;

public class PrintTplService {
}
