/*
 * Holds either one tag as a name and a value, or a list of such tags in items. Both shapes are
 * accepted where tags are checked as parameters.
 */
package io.hops.hopsworks.common.tags;

import java.util.List;

public class TagsDTO {
  private String name;
  private String value;
  private List<TagsDTO> items;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public List<TagsDTO> getItems() {
    return items;
  }

  public void setItems(List<TagsDTO> items) {
    this.items = items;
  }
}
