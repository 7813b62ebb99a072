// Stand-in for the gateway runtime's record of a policy template as the platform sends it.
package com.garletia.mule.runtime.gw.client.dto;

public interface PolicyTemplateDto {

  String getJarDownloadLink();
}
