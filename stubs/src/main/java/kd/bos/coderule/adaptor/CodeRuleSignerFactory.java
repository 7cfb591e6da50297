// Stand-in of the host platform's API: creates code rule signers.
package kd.bos.coderule.adaptor;

public class CodeRuleSignerFactory {
    private CodeRuleSignerFactory() {
    }

    public static CodeRuleSigner newInstance() {
        return new CodeRuleSigner();
    }
}
