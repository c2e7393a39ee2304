/*
 * Finds, for every start node, every simple path through a weighted edge list and scores the start
 * node from those paths. Rows read as "from,to,probability" become one-edge paths keyed by (start,
 * end), and every round extends each path by one broadcast edge until a round adds no records.
 * Each path's probability is the product of its edge values; the pipeline then takes complements
 * per path, multiplies them per (start, end), sums per start node and prints the node with the
 * largest total.
 */
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class Spark {
	static Boolean isContinue = false;

	public static void main(String[] args) throws IOException {

		SparkConf conf = new SparkConf().setAppName("test")
				.setMaster("local[*]");
		JavaSparkContext sc = new JavaSparkContext(conf);

		// Each line must hold at least three comma-separated fields with a numeric third, or the
		// mapping below throws; a header row would fail the same way.
		JavaRDD<String> textFile = sc.textFile("input/output.csv");

		// get L0
		// <从边，到边><（从路线，当前边），路线概率>
		JavaPairRDD<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>> L0 = textFile
				.mapToPair((PairFunction<String, Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>) line -> {
					String[] arr = line.split(",");
					ArrayList<String> arrEdges = new ArrayList<>();

					arrEdges.add(arr[0]);
					arrEdges.add(arr[1]);
					return new Tuple2<>(new Tuple2<>(arr[0], arr[1]),
							new Tuple2<>(arrEdges, new BigDecimal(arr[2])));
				});

		// Every edge's value is collected to the driver and broadcast, so each task can match a
		// path against the whole edge list without a join.
		Broadcast<List<Tuple2<ArrayList<String>, BigDecimal>>> broadcast_L0 = sc
				.broadcast(L0.values().collect());

		Long before;
		Long after;
		// Each count and collect recomputes the whole chain of earlier rounds, since nothing is
		// cached and L0 is replaced by LN every round.
		do {
			before = L0.count();
			System.out.println();
			System.out.println("before: " + before.toString());
			System.out.println();

			JavaPairRDD<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>> LN = L0
					.flatMapToPair((PairFlatMapFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>, Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>) ((li) -> {

						List<Tuple2<ArrayList<String>, BigDecimal>> val_L0 = broadcast_L0
								.value();
						List<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>> listRes = new ArrayList<>();
						// 原记录
						if (!listRes.contains(li)) {
							listRes.add(li);
						}

						// 当前路径
						ArrayList<String> arrRoad = new ArrayList<>(li._2._1);

						// With edges A,B,0.5 and B,C,0.4, record (A,B) with path [A,B] matches B,C
						// and yields (A,C) with [A,B,C] and 0.5*0.4=0.2; record (B,C) matches
						// nothing.
						for (Tuple2<ArrayList<String>, BigDecimal> edge : val_L0) {
							ArrayList<String> EdgeVertexes = edge._1;

							// Once the record's list has been cleared, the contains check on it no
							// longer excludes anything, so the indexOf check on the copy arrRoad
							// keeps paths from revisiting a node.
							if (
							// 当前路终点等于广播边起点
							li._1._2.equals(EdgeVertexes.get(0))
							// 当前路径不为空
									&& arrRoad.isEmpty() == false
									// 当前路径结点中没有出现新结点
									&& li._2._1.contains(EdgeVertexes.get(1)) == false
									// 当前路径结点中没有出现新边后段
									&& arrRoad.indexOf(EdgeVertexes.get(1)) == -1) {
								// The extension is built on a fresh copy, so one path may branch
								// into several new records in the same call.
								ArrayList<String> arrTMP = new ArrayList<>(
										arrRoad);
								arrTMP.add(EdgeVertexes.get(1));
								// (路线起点，新终点)
								Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>> rs = new Tuple2<>(
										new Tuple2<String, String>(
												arrTMP.get(0),
												EdgeVertexes.get(1)),
										new Tuple2<ArrayList<String>, BigDecimal>(
												arrTMP,
												new BigDecimal((li._2._2)
														.doubleValue()
														* (edge._2)
																.doubleValue())));
								System.out.print("li: ");
								System.out.println(li._2._2);
								System.out.print("broadcast: ");
								System.out.println(edge._2);
								System.out.print("result: ");
								System.out.println((li._2._2).doubleValue()
										* (edge._2).doubleValue());

								// 将原路径长度变为0.与后面li的对应
								if (listRes.contains(li)) {
									// clear li's list

									// 强引用。保持地址
									ArrayList<String> liList = listRes
											.get(listRes.indexOf(li))._2._1;
									// arrRoad is a copy, so the record's other branches still
									// extend in this call; the emptied record is still returned
									// and is not extended in later rounds.
									liList.clear();
								}
								// The product comes from doubles, so the new BigDecimal carries
								// only double precision.
								listRes.add(rs);
								isContinue = true;
							}
						}

						return listRes.iterator();
					}));

			// Growth ends when a round extends nothing: in the A,B,C example round one goes from 2
			// to 3 records and round two stays at 3.
			after = (long) (LN.collect().size());
			System.out.println();
			System.out.println("after: " + after.toString());
			System.out.println();
			// Each round waits for a byte on standard input before continuing.
			System.in.read();
			L0 = LN;

			// if no change
		} while (before < after);

		// get LN
		JavaPairRDD<Tuple2<String, String>, BigDecimal> Lresult = L0
				.mapToPair((PairFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>, Tuple2<String, String>, BigDecimal>) (li -> {
					// Emptied records keep their probability, so every path found still
					// contributes its complement, such as 1-0.2=0.8 for (A,C).
					double value = 1 - li._2._2.doubleValue();
					return new Tuple2<Tuple2<String, String>, BigDecimal>(
							li._1, new BigDecimal(value));
				}));

		System.out.println();
		System.out.println("LN");
		System.out.println();

		// whether success
		Lresult.foreach(((VoidFunction<Tuple2<Tuple2<String, String>, BigDecimal>>) a -> {
			System.out.println();
			System.out.println(a._1.toString() + ": " + (a._2).toString());
			System.out.println();
		}));

		System.out.println();
		System.out.println("=================================");
		System.out.println();

		// Pij
		JavaPairRDD<Tuple2<String, String>, BigDecimal> Pij = Lresult
				.reduceByKey((Function2<BigDecimal, BigDecimal, BigDecimal>) ((pi, pj) -> {
					// Complements sharing a (start, end) key are multiplied.
					if (pi == null) {
						return pj;
					} else {
						// Paths sharing a key combine by multiplying complements: direct A→B at
						// 0.5 and A→D→B at 0.3 give 0.5*0.7=0.35.
						return new BigDecimal(pi.doubleValue()
								* pj.doubleValue());
					}
				}));

		System.out.println();
		System.out.println("=================================");
		System.out.println("Pij");
		System.out.println();

		// whether success
		Pij.foreach(((VoidFunction<Tuple2<Tuple2<String, String>, BigDecimal>>) p -> {
			System.out.println();
			System.out.println(p._1.toString() + ": " + (p._2).toString());
			System.out.println();
		}));

		System.out.println();
		System.out.println("=================================");
		System.out.println();

		// The end node is dropped here, so the key becomes the start node; 0.35 becomes
		// 1-0.35=0.65.
		JavaPairRDD<String, Double> Pi = Pij
				.mapToPair((PairFunction<Tuple2<Tuple2<String, String>, BigDecimal>, String, Double>) pi -> {

					return new Tuple2<String, Double>(pi._1._1,
							1 - pi._2.doubleValue());
				});

		System.out.println();
		System.out.println("=================================");
		System.out.println("Pi");
		System.out.println();

		// whether success
		Pi.foreach(((VoidFunction<Tuple2<String, Double>>) p -> {
			System.out.println();
			System.out.println(p._1.toString() + ": " + (p._2).toString());
			System.out.println();
		}));

		System.out.println();
		System.out.println("=================================");
		System.out.println();

		// With A→B at 0.5 and A→C at 0.2 only, A's values 0.5 and 0.2 sum to 0.7.
		JavaPairRDD<String, Double> P = Pi.reduceByKey((Function2<Double, Double, Double>) ((p1, p2) -> {

			return (p1 + p2);
		}));

		System.out.println();
		System.out.println("=================================");
		System.out.println("P");
		System.out.println();
		// whether success
		P.foreach(((VoidFunction<Tuple2<String, Double>>) p -> {
			System.out.println();
			System.out.println(p._1.toString() + ": " + (p._2).toString());
			System.out.println();
		}));

		System.out.println();
		System.out.println("=================================");
		System.out.println();

		Tuple2<String, Double> Result = (P
				.reduce((Function2<Tuple2<String, Double>, Tuple2<String, Double>, Tuple2<String, Double>>) ((p1, p2) -> {
					// On equal totals the second argument wins, so ties depend on reduction order;
					// an empty P makes reduce throw.
					if (p1._2 > p2._2) {
						return p1;
					} else {
						return p2;
					}
				})));

		System.out.println();
		System.out.println("=================================");
		System.out.println();
		System.out.println("Result");
		System.out.println(Result._1 + ": " + (Result._2).toString());

		System.out.println();
		System.out.println("=================================");
		System.out.println();
		sc.close();

	}
}
