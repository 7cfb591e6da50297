// Stand-in of the host platform's API: an operation run from a form's button or toolbar item.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
