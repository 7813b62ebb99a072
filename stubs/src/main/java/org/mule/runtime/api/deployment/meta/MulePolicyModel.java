// Stand-in for the runtime host's deployment metadata of a policy, written into its jar as the artifact descriptor.
package org.mule.runtime.api.deployment.meta;

public class MulePolicyModel {

  private final String name;
  private final String minMuleVersion;
  private final Product requiredProduct;
  private final MuleArtifactLoaderDescriptor bundleDescriptorLoader;
  private final MuleArtifactLoaderDescriptor classLoaderModelLoaderDescriptor;

  private MulePolicyModel(MulePolicyModelBuilder builder) {
    this.name = builder.name;
    this.minMuleVersion = builder.minMuleVersion;
    this.requiredProduct = builder.requiredProduct;
    this.bundleDescriptorLoader = builder.bundleDescriptorLoader;
    this.classLoaderModelLoaderDescriptor = builder.classLoaderModelLoaderDescriptor;
  }

  public String getName() {
    return name;
  }

  public String getMinMuleVersion() {
    return minMuleVersion;
  }

  public Product getRequiredProduct() {
    return requiredProduct;
  }

  public MuleArtifactLoaderDescriptor getBundleDescriptorLoader() {
    return bundleDescriptorLoader;
  }

  public MuleArtifactLoaderDescriptor getClassLoaderModelLoaderDescriptor() {
    return classLoaderModelLoaderDescriptor;
  }

  public static class MulePolicyModelBuilder {

    private String name;
    private String minMuleVersion;
    private Product requiredProduct;
    private MuleArtifactLoaderDescriptor bundleDescriptorLoader;
    private MuleArtifactLoaderDescriptor classLoaderModelLoaderDescriptor;

    public MulePolicyModelBuilder setName(String name) {
      this.name = name;
      return this;
    }

    public MulePolicyModelBuilder setMinMuleVersion(String minMuleVersion) {
      this.minMuleVersion = minMuleVersion;
      return this;
    }

    public MulePolicyModelBuilder setRequiredProduct(Product requiredProduct) {
      this.requiredProduct = requiredProduct;
      return this;
    }

    public MulePolicyModelBuilder withBundleDescriptorLoader(MuleArtifactLoaderDescriptor bundleDescriptorLoader) {
      this.bundleDescriptorLoader = bundleDescriptorLoader;
      return this;
    }

    public MulePolicyModelBuilder withClassLoaderModelDescriptorLoader(MuleArtifactLoaderDescriptor descriptorLoader) {
      this.classLoaderModelLoaderDescriptor = descriptorLoader;
      return this;
    }

    /**
     * Builds with whatever was set, nulls included, where Mule's builder rejects a model that
     * lacks a mandatory field such as the name.
     */
    public MulePolicyModel build() {
      return new MulePolicyModel(this);
    }
  }
}
