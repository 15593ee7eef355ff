package com.pelvora.wnam.web.reports;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYDataset;

/**
 * Draws each series as a cardinal spline through its points (a smooth curve that passes through
 * every point); shapes are drawn as by XYLineAndShapeRenderer. A missing (NaN) value breaks the curve.
 */
public class XYCardinalSplineRenderer extends XYLineAndShapeRenderer {

    private static final long serialVersionUID = 1L;

    /** Tension of the spline: 0 gives the Catmull-Rom curve, 1 straight lines. */
    private static final double TENSION = 0.0;

    public XYCardinalSplineRenderer() {
        super(true, true);
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
            XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
            CrosshairState crosshairState, int pass) {
        if (!isLinePass(pass)) {
            super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item,
                    crosshairState, pass);
            return;
        }
        // The whole curve of a series is drawn once, when its last item comes.
        if (item != dataset.getItemCount(series) - 1 || !getItemVisible(series, item)
                || !getItemLineVisible(series, item)) {
            return;
        }
        RectangleEdge xEdge = plot.getDomainAxisEdge();
        RectangleEdge yEdge = plot.getRangeAxisEdge();
        boolean horizontal = plot.getOrientation() == PlotOrientation.HORIZONTAL;
        List<Point2D> run = new ArrayList<>();
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < dataset.getItemCount(series); i++) {
            double x = dataset.getXValue(series, i);
            double y = dataset.getYValue(series, i);
            if (Double.isNaN(x) || Double.isNaN(y)) {
                addRun(path, run);
                run.clear();
                continue;
            }
            double tx = domainAxis.valueToJava2D(x, dataArea, xEdge);
            double ty = rangeAxis.valueToJava2D(y, dataArea, yEdge);
            run.add(horizontal ? new Point2D.Double(ty, tx) : new Point2D.Double(tx, ty));
        }
        addRun(path, run);
        g2.setStroke(getItemStroke(series, item));
        g2.setPaint(getItemPaint(series, item));
        g2.draw(path);
    }

    /** Adds one unbroken run of points as Bezier segments whose tangents come from the neighbours. */
    private static void addRun(GeneralPath path, List<Point2D> p) {
        int n = p.size();
        if (n < 2) {
            return;
        }
        path.moveTo(p.get(0).getX(), p.get(0).getY());
        double k = (1 - TENSION) / 2 / 3;
        for (int i = 0; i < n - 1; i++) {
            Point2D p0 = p.get(Math.max(i - 1, 0));
            Point2D p1 = p.get(i);
            Point2D p2 = p.get(i + 1);
            Point2D p3 = p.get(Math.min(i + 2, n - 1));
            path.curveTo(p1.getX() + k * (p2.getX() - p0.getX()), p1.getY() + k * (p2.getY() - p0.getY()),
                    p2.getX() - k * (p3.getX() - p1.getX()), p2.getY() - k * (p3.getY() - p1.getY()),
                    p2.getX(), p2.getY());
        }
    }
}
