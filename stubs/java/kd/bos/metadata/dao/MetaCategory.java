// Stand-in for the host platform's metadata category: a form layout or an entity.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
