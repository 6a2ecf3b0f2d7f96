/*
 * Checks whether a point lies inside zone polygons by adding up the signed angles that the
 * polygon's edges subtend at the point. AnalizarPuntoPoligono walks the shared zone array in
 * MenuPrincipal.claseVariables and calls PointInPolygon on each eligible zone. PointInPolygon adds
 * up GetAngle for every edge, and GetAngle combines DotProduct and CrossProductLength through
 * atan2.
 */
package brilavan.proyectos.contumovviascar.Clases;

import brilavan.proyectos.contumovviascar.Funciones.Funciones;
import brilavan.proyectos.contumovviascar.MenuPrincipal;

public class ClasePoligZonas
{
    Funciones functions=new Funciones();


    public int AnalizarPuntoPoligono(double x, double y)
    {
        TipoZona[] ArregloGenZonas=MenuPrincipal.claseVariables.ArregloGenZonas;
        int Longitud=MenuPrincipal.claseVariables.ArregloGenZonas.length;
        // The default 0 is returned both when nothing matches and when zone 0 matches.
        int posZonaRespuesta=0;

        for (int t=0;t<Longitud;t++) {
            if(ArregloGenZonas[t].PoligonalLatLng != null){
                // Only zones that have a polygon and an idGrupEmp of 0 are tested, and the first
                // match ends the search.
                if (ArregloGenZonas[t].idGrupEmp == 0){
                    if (PointInPolygon(x, y, ArregloGenZonas[t].PoligonalLatLng)) {
                        posZonaRespuesta=t;
                        break;
                    }
                }
            }
        }

        return posZonaRespuesta;
    }

    public boolean PointInPolygon( double x, double y, double[][] polygonPoints)
    {
        boolean respuesta=false;
        int Cantidad=polygonPoints.length;
        // The sum starts with the closing edge from the last vertex to the first. For a point
        // inside, the angles add up to about ±2π; for a point outside, they cancel to about 0. For
        // example, the unit square with the point (0.5, 0.5) gives four angles of π/2 in
        // magnitude, for a total of 2π.
        double total_angle = GetAngle(polygonPoints[Cantidad-1][0],polygonPoints[Cantidad-1][1], x, y, polygonPoints[0][0], polygonPoints[0][1]);
        for (int a=0; a<Cantidad-1;a++)
            total_angle += GetAngle(polygonPoints[a][0], polygonPoints[a][1], x, y, polygonPoints[a+1][0], polygonPoints[a+1][1]);

        // Any total whose magnitude is above the small tolerance counts as inside, whichever
        // direction the vertices run.
        if (Math.abs(total_angle) > 0.000001)
            respuesta=true;

        return respuesta;
    }

    public double GetAngle( double Ax, double Ay, double Bx, double By, double Cx, double Cy)
    {
        double dot_product = DotProduct(Ax,Ay, Bx,By, Cx,Cy);
        double cross_product = CrossProductLength(Ax,Ay, Bx,By, Cx,Cy);

        // atan2 of the cross and dot products gives the signed angle from BA to BC at B, in the
        // range -π to π.
        return Math.atan2(cross_product,dot_product);
    }

    public double DotProduct( double Ax, double Ay, double Bx, double By, double Cx, double Cy)
    {
        // Get the vectors' coordinates.
        double BAx = Ax - Bx;
        double BAy = Ay - By;
        double BCx = Cx - Bx;
        double BCy = Cy - By;

        // Calculate the dot product.
        return (BAx * BCx + BAy * BCy);
    }

    public double CrossProductLength( double Ax, double Ay, double Bx, double By, double Cx, double Cy)
    {
        // Get the vectors' coordinates.
        double BAx = Ax - Bx;
        double BAy = Ay - By;
        double BCx = Cx - Bx;
        double BCy = Cy - By;

        // Calculate the Z coordinate of the cross product.
        return (BAx * BCy - BAy * BCx);
    }

}
