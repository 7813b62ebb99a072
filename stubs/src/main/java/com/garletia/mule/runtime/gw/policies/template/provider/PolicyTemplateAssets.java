// Stand-in for the gateway runtime's files of one downloaded policy template.
package com.garletia.mule.runtime.gw.policies.template.provider;

import java.io.File;

public interface PolicyTemplateAssets {

  String getTemplateName();

  File getTemplateJarFile();

  File getTemplateYamlFile();

  File getTemplateExtractedJarFolder();
}
