// Stand-in for the host platform's item of an entity metadata (an entity or a field); T names the kind of
// runtime property it makes.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public abstract class EntityItem<T> extends AbstractElement {
}
