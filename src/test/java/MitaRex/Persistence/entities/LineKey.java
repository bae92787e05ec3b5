/*
 * Two-part key of Line: order number, then line number. getByPK with (7, 2) finds the row stored
 * under that key, while (2, 7) finds nothing.
 */
package MitaRex.Persistence.entities;

import MitaRex.Persistence.Annotations.PK;

@PK
public class LineKey {
    private Integer orderNo;
    private Integer lineNo;

    public LineKey() {
    }

    public LineKey(Integer orderNo, Integer lineNo) {
        this.orderNo = orderNo;
        this.lineNo = lineNo;
    }

    public Integer getOrderNo() { return orderNo; }
    public void setOrderNo(Integer orderNo) { this.orderNo = orderNo; }
    public Integer getLineNo() { return lineNo; }
    public void setLineNo(Integer lineNo) { this.lineNo = lineNo; }
}
