/*
 * Holds a list of EsiaDocument with a size field that is not derived from the list, and finds an
 * entry by its type.
 */
package com.pelvora.wnam.services.socnet.esia;

import java.util.ArrayList;
import java.util.List;

public class EsiaDocuments {

    private int size;
    private List<EsiaDocument> elements = new ArrayList<>();

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<EsiaDocument> getElements() {
        return elements;
    }

    public void setElements(List<EsiaDocument> elements) {
        this.elements = elements;
    }

    /**
     * Найти документ по его типу
     * @param type тип документа
     * @return EsiaDocument
     */
    public EsiaDocument findByType(String type) {
        // The first match in list order wins; a null list or no match gives null. A null type
        // throws NullPointerException once the list has an element.
        if (elements != null) {
            for (EsiaDocument ed : elements) {
                if (type.equals(ed.getType()))
                    return ed;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "EsiaDocuments{" +
                "size=" + size +
                ", elements=" + elements +
                '}';
    }
}
