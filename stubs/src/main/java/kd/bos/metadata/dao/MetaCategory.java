// Stand-in of the host platform's API: the kinds of metadata one form id has.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
