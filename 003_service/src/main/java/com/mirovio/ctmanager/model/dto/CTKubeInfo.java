package com.mirovio.ctmanager.model.dto;

/**
 * Kubeconfig of a CT cluster, stored in the cms-ct-ssl secret.
 */
public class CTKubeInfo {

    /**
     * Base64 text, stored decoded under "<cluster>.cms_common_kubeconfig".
     */
    private String cmsCommonKubeconfig;

    public String getCmsCommonKubeconfig() {
        return cmsCommonKubeconfig;
    }

    public void setCmsCommonKubeconfig(String cmsCommonKubeconfig) {
        this.cmsCommonKubeconfig = cmsCommonKubeconfig;
    }
}
