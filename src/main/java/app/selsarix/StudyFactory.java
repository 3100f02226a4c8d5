/*
 * Keeps a registry of study classes keyed by unique id. It fills the registry from a fixed list
 * when the class initializes, and from compiled classes, property bundles and jars found in the
 * configured study directories. It then builds study instances, settings configs and wrappers from
 * the registered entries. Registration reads each class's StudyHeader annotation into a StudyInfo,
 * stores it in the shared synchronized map and notifies listeners. Menu lists, label lists and
 * sorted study and strategy lists are computed lazily from that map and cached until clearCaches
 * drops them after a batch of registrations. Creation runs from StudyInfo to an initialized
 * instance, then to a StudyConfig filled from descriptor defaults, stored defaults and validation,
 * and finally to a wrapper that may be added to a graph.
 */
package app.selsarix;

import app.config.StudyConfig;
import app.chart2.StudyGraph;
import com.melsanex.platform.sdk.study.StudyLog;
import app.study.components.HarmonicStudy;
import app.study.modules.ComponentStudyC;
import app.study.modules.ComponentStudyD;
import app.study.modules.ComponentStudyE;
import app.study.modules.ComponentStudyF;
import app.study.tools.TpoStudy;
import app.util.JsonText;
import app.util.ListenerList;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.LocaleUtil;
import com.melsanex.common.StringResolver;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.LogType;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.UrlClassLoader;
import com.melsanex.platform.databean.Defaults;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.premium_study.hurst.HurstStudyK;
import com.melsanex.platform.premium_study.ta.WaveTrader;
import com.melsanex.platform.sdk.common.BarInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Enums.OrderType;
import com.melsanex.platform.sdk.common.Enums.TIF;
import com.melsanex.platform.sdk.common.ExitPoint;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.GuideInfo;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.MarkerInfo;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.PriceBarInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.ShadeInfo;
import com.melsanex.platform.sdk.common.TimeFrame;
import com.melsanex.platform.sdk.common.desc.BarDescriptor;
import com.melsanex.platform.sdk.common.desc.BarSizeDescriptor;
import com.melsanex.platform.sdk.common.desc.BooleanDescriptor;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.DateTimeDescriptor;
import com.melsanex.platform.sdk.common.desc.DiscreteDescriptor;
import com.melsanex.platform.sdk.common.desc.DoubleDescriptor;
import com.melsanex.platform.sdk.common.desc.ExitPointDescriptor;
import com.melsanex.platform.sdk.common.desc.FileDescriptor;
import com.melsanex.platform.sdk.common.desc.FontDescriptor;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.InstrumentDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.common.desc.MarkerDescriptor;
import com.melsanex.platform.sdk.common.desc.OrderTypeDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.PriceBarDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ShadeDescriptor;
import com.melsanex.platform.sdk.common.desc.StringDescriptor;
import com.melsanex.platform.sdk.common.desc.TifDescriptor;
import com.melsanex.platform.sdk.common.desc.TimeFrameDescriptor;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.astrological.MoonPhases;
import com.melsanex.platform.study.bar_pattern.RSIBarPattern;
import com.melsanex.platform.study.bar_pattern.StochasticBarPattern;
import com.melsanex.platform.study.chaikin.ADLine;
import com.melsanex.platform.study.chaikin.ChaikinMoneyFlow;
import com.melsanex.platform.study.chaikin.ChaikinOscillator;
import com.melsanex.platform.study.chande.Aroon;
import com.melsanex.platform.study.chande.AroonOsc;
import com.melsanex.platform.study.chande.ChandeMomentum;
import com.melsanex.platform.study.chande.IMI;
import com.melsanex.platform.study.chande.QStick;
import com.melsanex.platform.study.chande.StochasticRSI;
import com.melsanex.platform.study.custom.DeltaMA;
import com.melsanex.platform.study.custom.DrunkardWalk;
import com.melsanex.platform.study.custom.FibonacciLucasTSI;
import com.melsanex.platform.study.custom.LBRPaintBar;
import com.melsanex.platform.study.custom.MACDReversing;
import com.melsanex.platform.study.custom.MAHighLow;
import com.melsanex.platform.study.custom.OpenCloseDelta;
import com.melsanex.platform.study.custom.SwamiStochastic;
import com.melsanex.platform.study.general.AGGZ;
import com.melsanex.platform.study.general.AbsolutePriceOscillator;
import com.melsanex.platform.study.general.BBPercentB;
import com.melsanex.platform.study.general.BBWidth;
import com.melsanex.platform.study.general.BarTimeHistogram;
import com.melsanex.platform.study.general.BearsPower;
import com.melsanex.platform.study.general.BullsPower;
import com.melsanex.platform.study.general.CCI;
import com.melsanex.platform.study.general.ChaikinVolatility;
import com.melsanex.platform.study.general.CmoAbs;
import com.melsanex.platform.study.general.CmoAbsAv;
import com.melsanex.platform.study.general.CmoAv;
import com.melsanex.platform.study.general.CmoFilt;
import com.melsanex.platform.study.general.CmoWma;
import com.melsanex.platform.study.general.CondAcc;
import com.melsanex.platform.study.general.ContractHiLow;
import com.melsanex.platform.study.general.CoppockCurve;
import com.melsanex.platform.study.general.CorrelationCoeff;
import com.melsanex.platform.study.general.DBAFilter;
import com.melsanex.platform.study.general.DEhlersLeadingIndicator;
import com.melsanex.platform.study.general.DSSStoch;
import com.melsanex.platform.study.general.DThreeTenOsc;
import com.melsanex.platform.study.general.Demarker;
import com.melsanex.platform.study.general.DetrendedPriceOscillator;
import com.melsanex.platform.study.general.DetrendedSynPrice;
import com.melsanex.platform.study.general.DirectionalTrendIndex;
import com.melsanex.platform.study.general.DynamicMomentumIndex;
import com.melsanex.platform.study.general.EWOsc;
import com.melsanex.platform.study.general.ErgodicMeanDevInd;
import com.melsanex.platform.study.general.ErgodicTrueStrengthIndex;
import com.melsanex.platform.study.general.ErgodicTsiTwo;
import com.melsanex.platform.study.general.FastSlowKurtosis;
import com.melsanex.platform.study.general.FastSlowRelativeStrengthIndex;
import com.melsanex.platform.study.general.FastSlowST;
import com.melsanex.platform.study.general.FisherTransform;
import com.melsanex.platform.study.general.ForceIndex;
import com.melsanex.platform.study.general.GeneralStudyA;
import com.melsanex.platform.study.general.GeneralStudyF;
import com.melsanex.platform.study.general.GeneralStudyJ;
import com.melsanex.platform.study.general.GeneralStudyK;
import com.melsanex.platform.study.general.GeneralStudyL;
import com.melsanex.platform.study.general.HistoricalVolatility;
import com.melsanex.platform.study.general.JRCFractalDim;
import com.melsanex.platform.study.general.KST;
import com.melsanex.platform.study.general.LinRegSlope;
import com.melsanex.platform.study.general.MACD;
import com.melsanex.platform.study.general.MADifference;
import com.melsanex.platform.study.general.MFI;
import com.melsanex.platform.study.general.MassIndex;
import com.melsanex.platform.study.general.MobilityOsc;
import com.melsanex.platform.study.general.Momentum;
import com.melsanex.platform.study.general.MovAvgAdpFilter;
import com.melsanex.platform.study.general.MoveTracker;
import com.melsanex.platform.study.general.NetLines;
import com.melsanex.platform.study.general.OSMA;
import com.melsanex.platform.study.general.OcHistogram;
import com.melsanex.platform.study.general.OnBalVolDispInd;
import com.melsanex.platform.study.general.PPO;
import com.melsanex.platform.study.general.PerCentCh;
import com.melsanex.platform.study.general.PhaseCalculation;
import com.melsanex.platform.study.general.Planets;
import com.melsanex.platform.study.general.PolarizedFractalEfficiency;
import com.melsanex.platform.study.general.PolynomialRegCh;
import com.melsanex.platform.study.general.ProgBandwidth;
import com.melsanex.platform.study.general.ProjectionOscillator;
import com.melsanex.platform.study.general.RSquared;
import com.melsanex.platform.study.general.RainbowOscillator;
import com.melsanex.platform.study.general.RateOfChange;
import com.melsanex.platform.study.general.RateOfChangeFromStart;
import com.melsanex.platform.study.general.RelativeMomentumAlternative;
import com.melsanex.platform.study.general.RelativeMonentumIndex;
import com.melsanex.platform.study.general.RelativeVigorIndex;
import com.melsanex.platform.study.general.RelativeVolatilityIndex;
import com.melsanex.platform.study.general.SMI;
import com.melsanex.platform.study.general.SchaffTrendCycle;
import com.melsanex.platform.study.general.SebAtrBb;
import com.melsanex.platform.study.general.SlowKDivergence;
import com.melsanex.platform.study.general.SmiErgodicIndicator;
import com.melsanex.platform.study.general.SmiErgodicOscillator;
import com.melsanex.platform.study.general.SmoothedRateOfChange;
import com.melsanex.platform.study.general.StandDev;
import com.melsanex.platform.study.general.StdErrorPerCentA;
import com.melsanex.platform.study.general.StochReg;
import com.melsanex.platform.study.general.StochasticFull;
import com.melsanex.platform.study.general.StochasticSC;
import com.melsanex.platform.study.general.SupportResistanceOsc;
import com.melsanex.platform.study.general.TDI;
import com.melsanex.platform.study.general.TRIX;
import com.melsanex.platform.study.general.TfsMobInd;
import com.melsanex.platform.study.general.TrendAnalysisIndex;
import com.melsanex.platform.study.general.TurboStochasticsFast;
import com.melsanex.platform.study.general.TurboStochasticsSlow;
import com.melsanex.platform.study.general.TwiggsMoneyFlow;
import com.melsanex.platform.study.general.UltimateOsc;
import com.melsanex.platform.study.general.VortexIndicator;
import com.melsanex.platform.study.general.Wallaby;
import com.melsanex.platform.study.general.Wami;
import com.melsanex.platform.study.general.WilliamsR;
import com.melsanex.platform.study.general2.AccumulativeSwingIndex;
import com.melsanex.platform.study.general2.CalmarRatio;
import com.melsanex.platform.study.general2.CenterOfGravity;
import com.melsanex.platform.study.general2.DecisionPointPMO;
import com.melsanex.platform.study.general2.ElderForceIndex;
import com.melsanex.platform.study.general2.ElderRayBear;
import com.melsanex.platform.study.general2.ElderRayBull;
import com.melsanex.platform.study.general2.EldersThermometer;
import com.melsanex.platform.study.general2.ErgodicMacD;
import com.melsanex.platform.study.general2.FishTranStochOsc;
import com.melsanex.platform.study.general2.HalloweenInd;
import com.melsanex.platform.study.general2.HeikinAshiCOLT;
import com.melsanex.platform.study.general2.HilbertTransform;
import com.melsanex.platform.study.general2.ICyclePeriod;
import com.melsanex.platform.study.general2.InformationRatio;
import com.melsanex.platform.study.general2.InverseFisherCyberCycle;
import com.melsanex.platform.study.general2.InverseFisherTrans;
import com.melsanex.platform.study.general2.MartinRatio;
import com.melsanex.platform.study.general2.McGinleyDynamic;
import com.melsanex.platform.study.general2.OmegaRatio;
import com.melsanex.platform.study.general2.RsiDivergence;
import com.melsanex.platform.study.general2.SharpeRatio;
import com.melsanex.platform.study.general2.SignalToNoiseRatio;
import com.melsanex.platform.study.general2.SmartMoneyIndex;
import com.melsanex.platform.study.general2.SwissArmyKnife;
import com.melsanex.platform.study.general2.TechnicalRank;
import com.melsanex.platform.study.general2.TreynorRatio;
import com.melsanex.platform.study.general2.UlcerIndex;
import com.melsanex.platform.study.general2.UpsidePotentialRatio;
import com.melsanex.platform.study.general2.VerticalHorizontalFilter;
import com.melsanex.platform.study.general2.VolatilityRatio;
import com.melsanex.platform.study.general3.ABillWAc;
import com.melsanex.platform.study.general3.ChartmillValueInd;
import com.melsanex.platform.study.general3.DMIStochastic;
import com.melsanex.platform.study.general3.EaseOfMovement;
import com.melsanex.platform.study.general3.KlingerVolume;
import com.melsanex.platform.study.general3.LaguerreCombo;
import com.melsanex.platform.study.general3.LaguerreRSI;
import com.melsanex.platform.study.general3.LinearRegCurve;
import com.melsanex.platform.study.general3.MultiLevelInd;
import com.melsanex.platform.study.general3.Oscar;
import com.melsanex.platform.study.general3.SectorRotationModel;
import com.melsanex.platform.study.general3.SpearmanInd;
import com.melsanex.platform.study.general3.TMV;
import com.melsanex.platform.study.general3.VIXTradingSystem;
import com.melsanex.platform.study.general3.WilliamsADLine;
import com.melsanex.platform.study.instrument.InstrumentGraph;
import com.melsanex.platform.study.instrument.InstrumentRatio;
import com.melsanex.platform.study.instrument.Spread;
import com.melsanex.platform.study.ma.HullMA;
import com.melsanex.platform.study.ma.MACross;
import com.melsanex.platform.study.ma.MaStudyA;
import com.melsanex.platform.study.ma.MaStudyB;
import com.melsanex.platform.study.ma.MaStudyC;
import com.melsanex.platform.study.ma.MaStudyD;
import com.melsanex.platform.study.ma.MaStudyF;
import com.melsanex.platform.study.ma.MaStudyG;
import com.melsanex.platform.study.ma.MaStudyH;
import com.melsanex.platform.study.ma.MaStudyI;
import com.melsanex.platform.study.ma.MaStudyJ;
import com.melsanex.platform.study.ma.MaStudyK;
import com.melsanex.platform.study.ma.VWAP;
import com.melsanex.platform.study.ma.WeightedMovingAverage;
import com.melsanex.platform.study.overlay.ATRChannel;
import com.melsanex.platform.study.overlay.AccelerationBands;
import com.melsanex.platform.study.overlay.AdaptiveSmoothingIndicator;
import com.melsanex.platform.study.overlay.AtrTrailingStop;
import com.melsanex.platform.study.overlay.BidAskSpread;
import com.melsanex.platform.study.overlay.BollingerBands;
import com.melsanex.platform.study.overlay.BollingerBandsFib;
import com.melsanex.platform.study.overlay.BuffAverage;
import com.melsanex.platform.study.overlay.ChandelierExits;
import com.melsanex.platform.study.overlay.DEMA2Lines;
import com.melsanex.platform.study.overlay.DarvasBox;
import com.melsanex.platform.study.overlay.DisplacedMovingAverage;
import com.melsanex.platform.study.overlay.DonchianChannel;
import com.melsanex.platform.study.overlay.EhlersFilter;
import com.melsanex.platform.study.overlay.EhlersFilterDistCoff;
import com.melsanex.platform.study.overlay.ElderRayIndex;
import com.melsanex.platform.study.overlay.ElderSafeZoneStops;
import com.melsanex.platform.study.overlay.Envelopes;
import com.melsanex.platform.study.overlay.FibonacciRetrace;
import com.melsanex.platform.study.overlay.FractalAdaptiveMovingAverage;
import com.melsanex.platform.study.overlay.IchimokuKinkoHyo;
import com.melsanex.platform.study.overlay.KaseIndicator;
import com.melsanex.platform.study.overlay.KeltnerChannel;
import com.melsanex.platform.study.overlay.KirshenbaumBands;
import com.melsanex.platform.study.overlay.LaguerreFilter;
import com.melsanex.platform.study.overlay.LaguerreFilterAdaptive;
import com.melsanex.platform.study.overlay.LinearRegression;
import com.melsanex.platform.study.overlay.MAEnvelope;
import com.melsanex.platform.study.overlay.MWDXAverage;
import com.melsanex.platform.study.overlay.Mama;
import com.melsanex.platform.study.overlay.MedianAverageAdaptiveFilter;
import com.melsanex.platform.study.overlay.MovAvgAdaptive;
import com.melsanex.platform.study.overlay.MovAvgAdaptiveQ;
import com.melsanex.platform.study.overlay.MovAvgDispEnv;
import com.melsanex.platform.study.overlay.MovAvgSuppRes;
import com.melsanex.platform.study.overlay.NarrowSidewaysCh;
import com.melsanex.platform.study.overlay.NewMarketParadigmContraction;
import com.melsanex.platform.study.overlay.OverlayStudyA;
import com.melsanex.platform.study.overlay.OverlayStudyC;
import com.melsanex.platform.study.overlay.OverlayStudyG;
import com.melsanex.platform.study.overlay.OverlayStudyJ;
import com.melsanex.platform.study.overlay.OverlayStudyK;
import com.melsanex.platform.study.overlay.OverlayStudyL;
import com.melsanex.platform.study.overlay.OverlayStudyQ;
import com.melsanex.platform.study.overlay.OverlayStudyS;
import com.melsanex.platform.study.overlay.PercentTrend;
import com.melsanex.platform.study.overlay.PercentageTrailingStops;
import com.melsanex.platform.study.overlay.PivotPointAverage;
import com.melsanex.platform.study.overlay.PivotPoints;
import com.melsanex.platform.study.overlay.PrevPeriodRange;
import com.melsanex.platform.study.overlay.PriceChannel;
import com.melsanex.platform.study.overlay.ProBandUL;
import com.melsanex.platform.study.overlay.RainbowA;
import com.melsanex.platform.study.overlay.RegressionChannel;
import com.melsanex.platform.study.overlay.SortinoRatio;
import com.melsanex.platform.study.overlay.StarcBands;
import com.melsanex.platform.study.overlay.SuperTrend;
import com.melsanex.platform.study.overlay.SupportResistance;
import com.melsanex.platform.study.overlay.TFSTetherLine;
import com.melsanex.platform.study.overlay.TilsonIE2;
import com.melsanex.platform.study.overlay.TimeFrameStudy;
import com.melsanex.platform.study.overlay.TwoPoleButterFilter;
import com.melsanex.platform.study.overlay.UniChannel;
import com.melsanex.platform.study.overlay.VIDYA1;
import com.melsanex.platform.study.overlay.VIDYA2;
import com.melsanex.platform.study.overlay.VolatilityStops;
import com.melsanex.platform.study.overlay.WildersMovingAverage;
import com.melsanex.platform.study.strategies.PriceZoneStrategy;
import com.melsanex.platform.study.strategies.RsiWithRsiStrategy;
import com.melsanex.platform.study.strategies.ThreeBarInsideBarPatternStrategy;
import com.melsanex.platform.study.strategies.StrategyAi;
import com.melsanex.platform.study.strategies.StrategyAk;
import com.melsanex.platform.study.strategies.StrategyA;
import com.melsanex.platform.study.strategies.StrategyAa;
import com.melsanex.platform.study.strategies.StrategyAc;
import com.melsanex.platform.study.strategies.StrategyAe;
import com.melsanex.platform.study.strategies.StrategyAg;
import com.melsanex.platform.study.strategies.StrategyAm;
import com.melsanex.platform.study.strategies.StrategyAo;
import com.melsanex.platform.study.strategies.StrategyAq;
import com.melsanex.platform.study.strategies.StrategyAt;
import com.melsanex.platform.study.strategies.StrategyAv;
import com.melsanex.platform.study.strategies.StrategyAx;
import com.melsanex.platform.study.strategies.StrategyAz;
import com.melsanex.platform.study.strategies.StrategyC;
import com.melsanex.platform.study.strategies.StrategyE;
import com.melsanex.platform.study.strategies.StrategyG;
import com.melsanex.platform.study.strategies.StrategyI;
import com.melsanex.platform.study.strategies.StrategyK;
import com.melsanex.platform.study.strategies.StrategyM;
import com.melsanex.platform.study.strategies.StrategyO;
import com.melsanex.platform.study.strategies.StrategyQ;
import com.melsanex.platform.study.strategies.StrategyS;
import com.melsanex.platform.study.strategies.StrategyU;
import com.melsanex.platform.study.strategies.StrategyW;
import com.melsanex.platform.study.strategies.StrategyY;
import com.melsanex.platform.study.volume.BetterVolumeIndicator;
import com.melsanex.platform.study.volume.BidAskVolume;
import com.melsanex.platform.study.volume.ChoppinessIndex;
import com.melsanex.platform.study.volume.CumulativeDelta;
import com.melsanex.platform.study.volume.DOMPower;
import com.melsanex.platform.study.volume.DeltaVolume;
import com.melsanex.platform.study.volume.ElasticVolumeWeightedMovingAverage;
import com.melsanex.platform.study.volume.HerrickPayoffIndex;
import com.melsanex.platform.study.volume.MultVoteObv;
import com.melsanex.platform.study.volume.NegVolDisparityInd;
import com.melsanex.platform.study.volume.NegativeVolumeIndex;
import com.melsanex.platform.study.volume.OnBalanceVolume;
import com.melsanex.platform.study.volume.OpenInterest;
import com.melsanex.platform.study.volume.PVO;
import com.melsanex.platform.study.volume.PositiveVolumeIndex;
import com.melsanex.platform.study.volume.SpeedGauge;
import com.melsanex.platform.study.volume.SpeedOfTape;
import com.melsanex.platform.study.volume.TFSVolumeOscillator;
import com.melsanex.platform.study.volume.UpSideDownSideVolume;
import com.melsanex.platform.study.volume.Volume;
import com.melsanex.platform.study.volume.VolumeAccOscillator;
import com.melsanex.platform.study.volume.VolumeAccumPerCent;
import com.melsanex.platform.study.volume.VolumeImprintStudy;
import com.melsanex.platform.study.volume.VolumeOsc;
import com.melsanex.platform.study.volume.VolumePriceTrend;
import com.melsanex.platform.study.volume.VolumeRateOfChange;
import com.melsanex.platform.study.volume.VolumeStudyAc;
import com.melsanex.platform.study.volume.VolumeStudyD;
import com.melsanex.platform.study.volume.VolumeStudyH;
import com.melsanex.platform.study.volume.VolumeZoneOsc;
import com.melsanex.platform.study.volume.Vpci;
import com.melsanex.platform.study.wilder.ADX;
import com.melsanex.platform.study.wilder.ATR;
import com.melsanex.platform.study.wilder.DMI;
import com.melsanex.platform.study.wilder.ParabolicSAR;
import com.melsanex.platform.study.wilder.RSI;
import com.melsanex.platform.study.wilder.VolatilityIndex;
import com.melsanex.platform.study.wilder.WilderStudyA;
import com.melsanex.platform.study.wilder.WilderStudyD;
import com.melsanex.platform.study.williams.Abillw3Lines;
import com.melsanex.platform.study.williams.AccelerationOsc;
import com.melsanex.platform.study.williams.Alligator;
import com.melsanex.platform.study.williams.AwesomeOsc;
import com.melsanex.platform.study.williams.DivergentBars;
import com.melsanex.platform.study.williams.GatorOsc;
import com.melsanex.platform.study.williams.MarketFaciliationIndex;
import com.melsanex.platform.study.williams.WilliamsStudyA;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.FeatureComponent;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Every field and method here is static, so the registry instance holds no state of its own, and
 * any call made through it reaches the same shared maps and caches as a direct static call.
 */
public class StudyFactory {
  /** The factory as the settings reach its study infos (StudyFactory.registry.getStudyInfo(id)). */
  public static final StudyFactory registry = new StudyFactory();


  // The keys of this Map are StudyInfo unique ids
  private static Map studyInfos = Collections.synchronizedMap(new HashMap());

  /**
   * Maps a file's canonical path to the modification time it had when a scan last picked it up. A
   * later scan then loads only files that are new or changed since. Entries are kept for the life
   * of the process, across all directories and loads.
   */
  private static Map fileTimestamps = Collections.synchronizedMap(new HashMap());

  // Cache of resource bundles by bundle name
  private static Map bundles = Collections.synchronizedMap(new HashMap());

  /**
   * Maps a study directory's canonical path to the modification time of its ".last_updated" marker
   * as last recorded. This lets a non-override scan skip a directory whose marker has not moved
   * since.
   */
  private static Map loadTimes = Collections.synchronizedMap(new HashMap());

  /**
   * Holds the listeners told about each registered StudyInfo. registerStudy reads its entries as
   * weak references. All access synchronizes on this object, so notification never overlaps an add
   * or a remove.
   */
  private static ListenerList listeners = new ListenerList();

  /**
   * Per menu name, the list of non-strategy StudyInfos built by getMenuStudies. Access
   * synchronizes on the map itself, and clearCaches empties it.
   */
  private static Map menuCache = new HashMap();

  /**
   * The same kind of per-menu cache, but for strategies, filled by getMenuStrategies and emptied
   * by clearCaches.
   */
  private static Map strategyMenuCache = new HashMap();

  /**
   * Field initializers and static blocks run in textual order, so listeners, menuCache and
   * strategyMenuCache already exist when the registrations and the final clearCaches below use
   * them. If this block were placed above those fields, those calls would hit null references.
   */
  static
  {
    // Each call reads the class's header and stores its info. A later class with the same
    // namespace and id replaces an earlier one in the map, so the order of these calls decides
    // which class wins a clash.
    registerStudy(MaStudyF.class);
    registerStudy(MaStudyB.class);
    registerStudy(MaStudyA.class);
    registerStudy(MaStudyH.class);
    registerStudy(MaStudyI.class);
    registerStudy(WeightedMovingAverage.class);
    registerStudy(MaStudyK.class);
    registerStudy(MaStudyC.class);
    registerStudy(HullMA.class);
    registerStudy(MaStudyG.class);
    registerStudy(VWAP.class);
    registerStudy(MaStudyJ.class);
    registerStudy(MoonPhases.class);
    registerStudy(InstrumentGraph.class);
    registerStudy(Spread.class);
    registerStudy(InstrumentRatio.class);
    registerStudy(AccelerationBands.class);
    registerStudy(ATRChannel.class);
    registerStudy(OverlayStudyA.class);
    registerStudy(BidAskSpread.class);
    registerStudy(BollingerBands.class);
    registerStudy(BollingerBandsFib.class);
    registerStudy(DonchianChannel.class);
    registerStudy(KeltnerChannel.class);
    registerStudy(Envelopes.class);
    registerStudy(IchimokuKinkoHyo.class);
    registerStudy(MAEnvelope.class);
    registerStudy(ParabolicSAR.class);
    registerStudy(PercentTrend.class);
    registerStudy(PivotPoints.class);
    registerStudy(PrevPeriodRange.class);
    registerStudy(PriceChannel.class);
    registerStudy(OverlayStudyJ.class);
    registerStudy(SupportResistance.class);
    registerStudy(VolatilityIndex.class);
    registerStudy(OverlayStudyS.class);
    registerStudy(OverlayStudyQ.class);
    registerStudy(TimeFrameStudy.class);
    registerStudy(OpenInterest.class);
    registerStudy(Volume.class);
    registerStudy(BetterVolumeIndicator.class);
    registerStudy(VolumeStudyH.class);
    registerStudy(OnBalanceVolume.class);
    registerStudy(PVO.class);
    registerStudy(PositiveVolumeIndex.class);
    registerStudy(VolumeOsc.class);
    registerStudy(VolumeStudyAc.class);
    registerStudy(AccelerationOsc.class);
    registerStudy(Alligator.class);
    registerStudy(AwesomeOsc.class);
    registerStudy(WilliamsStudyA.class);
    registerStudy(GatorOsc.class);
    registerStudy(MarketFaciliationIndex.class);
    registerStudy(ADX.class);
    registerStudy(ATR.class);
    registerStudy(DMI.class);
    registerStudy(RSI.class);
    registerStudy(RSIBarPattern.class);
    registerStudy(RsiDivergence.class);
    registerStudy(ChaikinMoneyFlow.class);
    registerStudy(ChaikinOscillator.class);
    registerStudy(ADLine.class);
    registerStudy(Aroon.class);
    registerStudy(AroonOsc.class);
    registerStudy(ChandeMomentum.class);
    registerStudy(QStick.class);
    registerStudy(StochasticRSI.class);
    registerStudy(IMI.class);
    registerStudy(AbsolutePriceOscillator.class);
    registerStudy(BearsPower.class);
    registerStudy(BullsPower.class);
    registerStudy(BBPercentB.class);
    registerStudy(BBWidth.class);
    registerStudy(CCI.class);
    registerStudy(Demarker.class);
    registerStudy(EWOsc.class);
    registerStudy(ForceIndex.class);
    registerStudy(MACD.class);
    registerStudy(MADifference.class);
    registerStudy(MFI.class);
    registerStudy(Momentum.class);
    registerStudy(OSMA.class);
    registerStudy(PPO.class);
    registerStudy(RateOfChange.class);
    registerStudy(SmoothedRateOfChange.class);
    registerStudy(RelativeVigorIndex.class);
    registerStudy(StochasticBarPattern.class);
    registerStudy(GeneralStudyJ.class);
    registerStudy(StochasticFull.class);
    registerStudy(GeneralStudyK.class);
    registerStudy(TRIX.class);
    registerStudy(UltimateOsc.class);
    registerStudy(WilliamsR.class);
    registerStudy(Wallaby.class);
    registerStudy(KST.class);
    registerStudy(SMI.class);
    registerStudy(BarTimeHistogram.class);
    registerStudy(MAHighLow.class);
    registerStudy(DeltaMA.class);
    registerStudy(OpenCloseDelta.class);
    registerStudy(SwamiStochastic.class);
    registerStudy(MACross.class);
    registerStudy(WaveTrader.class);
    registerStudy(ChaikinVolatility.class);
    registerStudy(CmoAbs.class);
    registerStudy(CmoAbsAv.class);
    registerStudy(CmoAv.class);
    registerStudy(CmoFilt.class);
    registerStudy(CmoWma.class);
    registerStudy(CondAcc.class);
    registerStudy(ContractHiLow.class);
    registerStudy(CoppockCurve.class);
    registerStudy(DBAFilter.class);
    registerStudy(DEhlersLeadingIndicator.class);
    registerStudy(DetrendedPriceOscillator.class);
    registerStudy(DetrendedSynPrice.class);
    registerStudy(DirectionalTrendIndex.class);
    registerStudy(DSSStoch.class);
    registerStudy(DThreeTenOsc.class);
    registerStudy(DynamicMomentumIndex.class);
    registerStudy(ErgodicMeanDevInd.class);
    registerStudy(ErgodicTrueStrengthIndex.class);
    registerStudy(ErgodicTsiTwo.class);
    registerStudy(FastSlowKurtosis.class);
    registerStudy(FastSlowRelativeStrengthIndex.class);
    registerStudy(FastSlowST.class);
    registerStudy(FisherTransform.class);
    registerStudy(HistoricalVolatility.class);
    registerStudy(JRCFractalDim.class);
    registerStudy(LinRegSlope.class);
    registerStudy(MassIndex.class);
    registerStudy(MobilityOsc.class);
    registerStudy(MovAvgAdpFilter.class);
    registerStudy(MoveTracker.class);
    registerStudy(OcHistogram.class);
    registerStudy(OnBalVolDispInd.class);
    registerStudy(PerCentCh.class);
    registerStudy(PhaseCalculation.class);
    registerStudy(PolarizedFractalEfficiency.class);
    registerStudy(ProgBandwidth.class);
    registerStudy(ProjectionOscillator.class);
    registerStudy(RainbowOscillator.class);
    registerStudy(RateOfChangeFromStart.class);
    registerStudy(RelativeMomentumAlternative.class);
    registerStudy(RelativeMonentumIndex.class);
    registerStudy(RelativeVolatilityIndex.class);
    registerStudy(RSquared.class);
    registerStudy(SebAtrBb.class);
    registerStudy(SlowKDivergence.class);
    registerStudy(SmiErgodicIndicator.class);
    registerStudy(SmiErgodicOscillator.class);
    registerStudy(StandDev.class);
    registerStudy(StdErrorPerCentA.class);
    registerStudy(StochasticSC.class);
    registerStudy(StochReg.class);
    registerStudy(SupportResistanceOsc.class);
    registerStudy(TfsMobInd.class);
    registerStudy(TrendAnalysisIndex.class);
    registerStudy(TurboStochasticsFast.class);
    registerStudy(TurboStochasticsSlow.class);
    registerStudy(TwiggsMoneyFlow.class);
    registerStudy(VortexIndicator.class);
    registerStudy(Wami.class);
    registerStudy(AdaptiveSmoothingIndicator.class);
    registerStudy(AtrTrailingStop.class);
    registerStudy(BuffAverage.class);
    registerStudy(CalmarRatio.class);
    registerStudy(CenterOfGravity.class);
    registerStudy(ChandelierExits.class);
    registerStudy(ChartmillValueInd.class);
    registerStudy(DarvasBox.class);
    registerStudy(DEMA2Lines.class);
    registerStudy(DisplacedMovingAverage.class);
    registerStudy(DMIStochastic.class);
    registerStudy(DrunkardWalk.class);
    registerStudy(EhlersFilter.class);
    registerStudy(EhlersFilterDistCoff.class);
    registerStudy(ElderForceIndex.class);
    registerStudy(ElderRayBear.class);
    registerStudy(ElderRayBull.class);
    registerStudy(ElderRayIndex.class);
    registerStudy(ElderSafeZoneStops.class);
    registerStudy(EldersThermometer.class);
    registerStudy(ErgodicMacD.class);
    registerStudy(FibonacciLucasTSI.class);
    registerStudy(FibonacciRetrace.class);
    registerStudy(FishTranStochOsc.class);
    registerStudy(FractalAdaptiveMovingAverage.class);
    registerStudy(HalloweenInd.class);
    registerStudy(HeikinAshiCOLT.class);
    registerStudy(HilbertTransform.class);
    registerStudy(ICyclePeriod.class);
    registerStudy(InformationRatio.class);
    registerStudy(InverseFisherCyberCycle.class);
    registerStudy(InverseFisherTrans.class);
    registerStudy(KaseIndicator.class);
    registerStudy(KirshenbaumBands.class);
    registerStudy(LaguerreCombo.class);
    registerStudy(LaguerreFilter.class);
    registerStudy(LaguerreFilterAdaptive.class);
    registerStudy(LaguerreRSI.class);
    registerStudy(LBRPaintBar.class);
    registerStudy(LinearRegression.class);
    registerStudy(LinearRegCurve.class);
    registerStudy(MACDReversing.class);
    registerStudy(Mama.class);
    registerStudy(OverlayStudyC.class);
    registerStudy(MartinRatio.class);
    registerStudy(MedianAverageAdaptiveFilter.class);
    registerStudy(MovAvgAdaptive.class);
    registerStudy(MovAvgAdaptiveQ.class);
    registerStudy(MovAvgDispEnv.class);
    registerStudy(MovAvgSuppRes.class);
    registerStudy(MWDXAverage.class);
    registerStudy(MultiLevelInd.class);
    registerStudy(NarrowSidewaysCh.class);
    registerStudy(NewMarketParadigmContraction.class);
    registerStudy(OverlayStudyG.class);
    registerStudy(OmegaRatio.class);
    registerStudy(Oscar.class);
    registerStudy(PercentageTrailingStops.class);
    registerStudy(PivotPointAverage.class);
    registerStudy(ProBandUL.class);
    registerStudy(RainbowA.class);
    registerStudy(OverlayStudyK.class);
    registerStudy(OverlayStudyL.class);
    registerStudy(SectorRotationModel.class);
    registerStudy(SpearmanInd.class);
    registerStudy(SharpeRatio.class);
    registerStudy(SignalToNoiseRatio.class);
    registerStudy(SortinoRatio.class);
    registerStudy(RegressionChannel.class);
    registerStudy(StarcBands.class);
    registerStudy(SwissArmyKnife.class);
    registerStudy(TechnicalRank.class);
    registerStudy(TFSTetherLine.class);
    registerStudy(TilsonIE2.class);
    registerStudy(TMV.class);
    registerStudy(TreynorRatio.class);
    registerStudy(TwoPoleButterFilter.class);
    registerStudy(UlcerIndex.class);
    registerStudy(UniChannel.class);
    registerStudy(UpsidePotentialRatio.class);
    registerStudy(VerticalHorizontalFilter.class);
    registerStudy(VIDYA1.class);
    registerStudy(VIDYA2.class);
    registerStudy(VolatilityStops.class);
    registerStudy(WildersMovingAverage.class);
    registerStudy(WilliamsADLine.class);
    registerStudy(EaseOfMovement.class);
    registerStudy(ElasticVolumeWeightedMovingAverage.class);
    registerStudy(ChoppinessIndex.class);
    registerStudy(HerrickPayoffIndex.class);
    registerStudy(KlingerVolume.class);
    registerStudy(MultVoteObv.class);
    registerStudy(NegativeVolumeIndex.class);
    registerStudy(NegVolDisparityInd.class);
    registerStudy(TFSVolumeOscillator.class);
    registerStudy(UpSideDownSideVolume.class);
    registerStudy(VolumeAccOscillator.class);
    registerStudy(VolumeAccumPerCent.class);
    registerStudy(VolumePriceTrend.class);
    registerStudy(VolumeRateOfChange.class);
    registerStudy(VolumeZoneOsc.class);
    registerStudy(Abillw3Lines.class);
    registerStudy(ABillWAc.class);
    registerStudy(DivergentBars.class);
    registerStudy(StrategyA.class);
    registerStudy(StrategyC.class);
    registerStudy(StrategyE.class);
    registerStudy(StrategyG.class);
    registerStudy(StrategyI.class);
    registerStudy(StrategyK.class);
    registerStudy(StrategyM.class);
    registerStudy(StrategyO.class);
    registerStudy(StrategyU.class);
    registerStudy(StrategyW.class);
    registerStudy(StrategyQ.class);
    registerStudy(StrategyS.class);
    registerStudy(StrategyY.class);
    registerStudy(StrategyAa.class);
    registerStudy(StrategyAc.class);
    registerStudy(StrategyAe.class);
    registerStudy(StrategyAg.class);
    registerStudy(StrategyAi.class);
    registerStudy(PriceZoneStrategy.class);
    registerStudy(StrategyAk.class);
    registerStudy(StrategyAm.class);
    registerStudy(StrategyAo.class);
    registerStudy(StrategyAq.class);
    registerStudy(StrategyAt.class);
    registerStudy(StrategyAv.class);
    registerStudy(StrategyAx.class);
    registerStudy(VIXTradingSystem.class);
    registerStudy(StrategyAz.class);
    registerStudy(RsiWithRsiStrategy.class);
    registerStudy(ThreeBarInsideBarPatternStrategy.class);
    registerStudy(GeneralStudyL.class);
    registerStudy(WilderStudyA.class);
    registerStudy(WilderStudyD.class);
    registerStudy(MaStudyD.class);

    registerStudy(ComponentStudyC.class);
    registerStudy(HarmonicStudy.class);
    // Only these three classes are registered with the component-strategy flag set. That keeps
    // them out of every menu, label and sorted list built below, while they stay reachable by
    // unique id through getStudyInfo and createStudy.
    registerStudy(ComponentStudyD.class, true);
    registerStudy(ComponentStudyE.class, true);
    registerStudy(ComponentStudyF.class, true);
    registerStudy(SchaffTrendCycle.class);
    registerStudy(PolynomialRegCh.class);
    registerStudy(Planets.class);
    registerStudy(GeneralStudyF.class);
    registerStudy(NetLines.class);
    registerStudy(CorrelationCoeff.class);
    registerStudy(AGGZ.class);
    registerStudy(Vpci.class);
    registerStudy(VolatilityRatio.class);
    registerStudy(SmartMoneyIndex.class);
    registerStudy(McGinleyDynamic.class);
    registerStudy(DecisionPointPMO.class);
    registerStudy(AccumulativeSwingIndex.class);
    registerStudy(SuperTrend.class);
    registerStudy(CumulativeDelta.class);
    registerStudy(TpoStudy.class);
    registerStudy(VolumeImprintStudy.class);
    registerStudy(DeltaVolume.class);
    registerStudy(BidAskVolume.class);
    registerStudy(HurstStudyK.class);
    registerStudy(GeneralStudyA.class);
    registerStudy(SpeedOfTape.class);
    registerStudy(DOMPower.class);
    registerStudy(VolumeStudyD.class);
    registerStudy(SpeedGauge.class);
    registerStudy(TDI.class);

    // The lazily built list fields declared further down have no initializers, so they are already
    // null here. This call empties the two synchronized caches, and every list is built on its
    // first request.
    clearCaches();
  }

  /**
   * Returns a resource bundle by name, served from the shared cache when present. Otherwise it
   * loads the bundle with the loader of cls, or of this class when cls is null, for the locale
   * StringResolver reports, and caches the result.
   */
  public static ResourceBundle getBundle(String bundlename, Class cls)
  {
    // The cache key is the bundle name alone, so whichever caller first loads a name decides what
    // every later caller receives, whatever class or locale they pass. Bundles that loadResource
    // put in from study directories are returned here too.
    ResourceBundle bundle = (ResourceBundle)bundles.get(bundlename);
    if (bundle != null) return bundle;

    try
    {
      ClassLoader classloader = (cls == null) ? StudyFactory.class.getClassLoader() : cls.getClassLoader();
      bundle = CollectionUtil.loadBundle(bundlename, StringResolver.getLocale(), classloader);
      bundles.put(bundlename, bundle);
      return bundle;
    }
    catch (Throwable t)
    {
      // A failed load is logged to both the common logger and the study log and yields null.
      // Nothing is cached for the name, so each later call tries the load again.
      CollectionUtil.logger.severe(
        Messages.format("LOG_STUDY_UNABLE_TO_LOAD_RB", bundlename, t.getMessage()));
      StudyLog.log(null, LogType.ERROR,
        Messages.format("LOG_STUDY_UNABLE_TO_LOAD_RB", bundlename, t.getMessage()));
    }
    return null;
  }


  // Load the external indicators found in the study directories
  public static void loadAll(boolean override)
  {
    // A call made while a load is running, for example a nested one from code the load triggers,
    // returns at once without scanning anything.
    if (loading) return;
    loading = true;
    try
    {
      // The configured directories are scanned in list order; null entries and paths that are not
      // directories are passed over.
      List dirs = AppSettings.getStudyDirs();
      for (Iterator dira = dirs.iterator(); dira.hasNext();)
      {
        File dir = (File)dira.next();
        if (dir == null || !dir.isDirectory()) continue;
        try
        {
          // A failure in one directory is printed and the loop goes on to the next, so one bad
          // directory does not stop the others from loading.
          loadDirectory(dir, override);
        }
        catch (Throwable t) { t.printStackTrace(); }
      }
    }
    finally
    {
      // The flag is reset in finally, so an error that escapes the loop does not leave every later
      // loadAll call returning at once.
      loading = false;
    }
  }

  private static boolean loading = false;
  /**
   * Scans one directory tree and loads every new or changed .properties, .class and .jar file. It
   * registers the Study classes it finds and returns true when at least one bundle or class was
   * loaded. The override flag skips both the loading-allowed check and the marker-time check, but
   * not the per-file timestamp check.
   */
  private static boolean loadDirectory(File dir, boolean override)
  {
    // Without override, the global setting can turn directory loading off, and the method returns
    // false before touching any file.
    if (!override && !AppSettings.isLoadingAllowed()) return false;

    // Step 1. See if directory has files we need to load
    File timestampFile = new File(dir, ".last_updated");
    String dirName = "";
    try 
    { 
      // If the canonical path cannot be read, the exception is swallowed and dirName keeps its
      // initial value, which then serves as this directory's loadTimes key.
      dirName = dir.getCanonicalPath();
    } 
    catch(Exception ex) { }
    
    // When the marker file exists and override is off, the scan stops if the recorded marker time
    // is at least the marker's current modification time. With no marker, or with override, only
    // the per-file timestamps decide what gets loaded.
    if (timestampFile.exists() && !override)
    {
      try
      {
        Long lastLoadTime = (Long)loadTimes.get(dirName);
        // Example: the map holds 1700 and the marker's lastModified is 1700, so nothing has
        // changed and false is returned. If the marker is touched to 1800, the test fails and the
        // scan goes on. The first time a directory is seen, lastLoadTime is null and the scan
        // always goes on.
        if (lastLoadTime != null && lastLoadTime >= timestampFile.lastModified()) return false;
      }
      catch (Exception ex)
      {
        CollectionUtil.logger.warning("StudyFactory::loadDirectory() error get last load time: " +
            dir + " error: " + ex.getMessage());
        // This branch is entered only when override is false, so this return always runs, and a
        // failed lookup acts like an up-to-date directory.
        if (!override) return false;
      }
    }
    // java.io.File.lastModified returns 0 for a missing file, so a directory without a marker
    // records 0 here. The value is replaced once the marker is written below.
    loadTimes.put(dirName, timestampFile.lastModified());

    // Get all file in the directory and subdirectories
    List files = CollectionUtil.listFiles(dir, true);
    // An empty tree ends the scan with false before the marker is written.
    if (CollectionUtil.isEmpty(files)) return false;

    // Bundles and loose classes share one list and jars go to another. Both hold only files whose
    // timestamps mark them as new or changed.
    List propFiles = new ArrayList();
    List jarFiles = new ArrayList();
    for(Iterator iter = files.iterator(); iter.hasNext();)
    {
      File file = (File)iter.next();
      try
      {
        if (file.isDirectory()) continue;
        // The canonical path is the key in fileTimestamps, so one file reached through two
        // different paths still shares a single entry.
        String filename = file.getCanonicalPath();
        Long lastLoadTime = (Long)fileTimestamps.get(filename);
        // Paths with no dot are ignored. For the rest, the type is the uppercased text from the
        // last dot, so "Study.Class" gives ".CLASS" and matching does not depend on letter case.
        if (filename.lastIndexOf('.') < 0) continue;
        String type = filename.substring(filename.lastIndexOf('.')).toUpperCase();

        // A file qualifies when it has never been seen or its modification time is newer than the
        // recorded one. For example, recorded 500 and file now at 620 means it is loaded again.
        if (lastLoadTime == null || lastLoadTime < file.lastModified())
        {
          if (type.equals(".JAR"))
            jarFiles.add(file);
          else if (type.equals(".PROPERTIES") || type.equals(".CLASS"))
            propFiles.add(file);
          // The time is recorded for every qualifying file, including types that are never loaded,
          // and before any load is tried. A file that then fails to load is not tried again until
          // its modification time changes.
          fileTimestamps.put(filename, file.lastModified());
        }
      }
      catch (Exception ex) { /*ok to skip*/}
    }

    // If no new resources, then nothing to do.
    if (CollectionUtil.isEmpty(propFiles) && CollectionUtil.isEmpty(jarFiles)) return false;

    // Create the timestamp file
    try
    {
      // The marker holds the current time in milliseconds as text, but the next scan compares the
      // marker's modification time, not its content.
      PrintWriter out = new PrintWriter(new FileWriter(timestampFile));
      out.print(System.currentTimeMillis());
      out.flush();
      out.close();
      timestampFile = new File(dir, ".last_updated");
      // Storing the freshly written marker's time makes the next non-override scan of this
      // directory return early, unless the marker is modified again.
      loadTimes.put(dirName, timestampFile.lastModified());
    }
    catch (Exception ex)
    {
      CollectionUtil.logger.warning("StudyFactory::loadDirectory() error create file: .last_update " +
          ex.getMessage());
      // Failing to write the marker is logged and the load goes on, since per-file timestamps
      // are already recorded and a later non-override scan will not pick those files up again.
    }

    
    // Becomes true once any bundle or class loads, from loose files or from jars. It decides
    // whether the caches are cleared and what the method returns.
    boolean items = false;

    // Only load classes if necessary
    List classes = new ArrayList();
    // The two class loaders are built only when there are loose bundles or classes to load.
    if (!CollectionUtil.isEmpty(propFiles))
    {
   	// An exception that escapes this block, such as an unreadable path, ends loading of the
   	// remaining loose files of this directory. Classes collected so far are still registered
   	// further down.
   	try {
        // Files under the "dev" subfolder load through a separate loader rooted at that folder, so
        // their names resolve relative to it rather than to the directory root.
        File devDir = new File(dir, "dev");
        // Both loaders take this class's loader as parent, so the classes they load can see the
        // platform and SDK types that studies build on.
        UrlClassLoader loader = 
          new UrlClassLoader(new URL[] {dir.toURI().toURL()}, StudyFactory.class.getClassLoader());
        UrlClassLoader devLoader = 
          new UrlClassLoader(new URL[] {devDir.toURI().toURL()}, StudyFactory.class.getClassLoader());
        // The directory's canonical path is cut from each file's canonical path to get a name
        // relative to the root. Both come from getCanonicalPath, so the prefix lines up.
        String path = dir.getCanonicalPath();
        
        // First load all the bundles then classes.
        for(Iterator iter = propFiles.iterator(); iter.hasNext();)
        {
          File file = (File)iter.next();
          String filename = file.getCanonicalPath();
          String type = filename.substring(filename.lastIndexOf('.')).toUpperCase();
          // This first pass takes only bundles. Classes wait for the second pass, so every bundle
          // from this directory is cached before any of its classes loads.
          if (!type.equals(".PROPERTIES")) continue;
          // Example: with root /studies, /studies/pkg/MyStudyRes.properties becomes
          // pkg/MyStudyRes.properties, which loadResource turns into the bundle name
          // pkg.MyStudyRes.
          filename = filename.substring(path.length()+1);
          // Both separators are tested because the relative path uses the platform's separator.
          // Dropping the four characters "dev" plus separator turns dev/pkg/X.class into
          // pkg/X.class, which devLoader loads as pkg.X.
          if (filename.startsWith("dev\\") || filename.startsWith("dev/")) {
          	filename = filename.substring(4);
          	if (loadResource(filename, devLoader, classes)) items = true; 
          	// continue keeps a dev file from being tried again through the root loader.
          	continue;
          }
          if (loadResource(filename, loader, classes)) items = true;
        }

        // Now load all the classes
        for(Iterator iter = propFiles.iterator(); iter.hasNext();)
        {
          File file = (File)iter.next();
          String filename = file.getCanonicalPath();
          String type = filename.substring(filename.lastIndexOf('.')).toUpperCase();
          // Only bundles and classes were collected into this list, so whatever is not a bundle
          // here is a .class file.
          if (type.equals(".PROPERTIES")) continue;
          filename = filename.substring(path.length()+1);
          if (filename.startsWith("dev\\") || filename.startsWith("dev/")) {
          	filename = filename.substring(4);
          	if (loadResource(filename, devLoader, classes)) items = true; 
          	continue;
          }
          if (loadResource(filename, loader, classes)) items = true;
        }
      }
      catch (Exception ex) { ex.printStackTrace(); }
    }

    // Each new or changed jar is handled on its own: it is logged, opened, read in two passes and
    // closed.
    if (!CollectionUtil.isEmpty(jarFiles))
    {
      try
      {
        for(Iterator iter = jarFiles.iterator(); iter.hasNext();)
        {
          File jarFile = (File)iter.next();
          final String msg =
            Messages.format("LOG_STUDY_LOADING_JAR", jarFile.getAbsolutePath());
          CollectionUtil.logger.info(msg);

          // Get a JarFile for the file
          JarFile jar;
          // A jar that cannot be opened is printed and skipped, and the remaining jars still load.
          try { jar = new JarFile(jarFile); }
          catch (Exception ex) { ex.printStackTrace(); continue; }
          try
          {
            // Each jar gets its own loader, under this class's loader as the directory loaders are,
            // so its studies see the program's classes however the program was started.
            UrlClassLoader loader = new UrlClassLoader(new URL[] {jarFile.toURI().toURL()}, StudyFactory.class.getClassLoader());
            // First pass, load bundles
            Enumeration e = jar.entries();
            // Jar entry names use '/' as separator, so loadResource maps pkg/Y.class straight to
            // pkg.Y. Directory entries and names without a dot are skipped.
            while(e.hasMoreElements())
            {
              JarEntry entry = (JarEntry)e.nextElement();
              if (entry.isDirectory()) continue;
              String filename = entry.getName();
              if (filename.lastIndexOf('.') < 0) continue;
              String type = filename.substring(filename.lastIndexOf('.')).toUpperCase();

              // Look for resource bundles
              if (type.equals(".PROPERTIES"))
                if (loadResource(filename, loader, classes)) items = true;
            }

            // Second pass, load classes
            e = jar.entries();
            // The second pass hands every non-bundle entry to loadResource, which accepts .class
            // entries and returns false for any other type.
            while(e.hasMoreElements())
            {
              JarEntry entry = (JarEntry)e.nextElement();
              if (entry.isDirectory()) continue;
              String filename = entry.getName();
              if (filename.lastIndexOf('.') < 0) continue;
              String type = filename.substring(filename.lastIndexOf('.')).toUpperCase();
              if (!type.equals(".PROPERTIES"))
                if (loadResource(filename, loader, classes)) items = true;
            }
          }
          catch (Exception ex) { ex.printStackTrace(); }
          finally { jar.close(); }
        }
      }
      catch (Exception ex) { ex.printStackTrace(); }
    }

    // Now register all the classes and clear caches
    for(Iterator iter = classes.iterator(); iter.hasNext();)
    {
      // Registration waits until every file of the directory has loaded. A class that fails to
      // register is printed and skipped, and the others still register.
      try { registerStudy((Class)iter.next()); } catch (Throwable t) { t.printStackTrace(); }
    }
    // Caches are cleared once for the whole batch and only when something loaded; a load of
    // bundles alone clears them too.
    if (items)
      clearCaches();

    return items;
  }

  /**
   * Turns a path relative to its loader's root into a dotted name. It then loads a bundle under
   * that name, or loads a Study class and appends it to classes. It returns true only when one of
   * those succeeds. Callers pass only names that contain a dot; with no dot, the substring index
   * of -1 would throw.
   */
  private static boolean loadResource(String filename, UrlClassLoader loader, List classes)
  {
    String type = filename.substring(filename.lastIndexOf('.')).toUpperCase();
    // Example: "pkg/sub/Res_en.properties" gives type ".PROPERTIES" and name "pkg.sub.Res_en".
    // Both '/' and '\\' become dots, so either separator style works.
    String className = CollectionUtil.replace(
      CollectionUtil.replace(filename.substring(0, filename.lastIndexOf('.')), "/", "."), "\\", ".");

    if (type.equals(".PROPERTIES"))
    {
      try
      {
        // ResourceBundle.getBundle throws MissingResourceException rather than returning null when
        // nothing matches, so a missing bundle ends up in the catch below. The locale comes from
        // LocaleUtil.
        ResourceBundle bundle = ResourceBundle.getBundle(className, LocaleUtil.getLocale(), loader);
        if (bundle == null) return false;
        // Caching under the full dotted name lets getBundle return this bundle by that name
        // without loading it again.
        bundles.put(className, bundle);
        // A localized file such as "Res_en" is also cached under "Res". A header that names the
        // plain bundle then finds it through getBundle without another load. When several locale
        // files share a prefix, the first one cached keeps that shorter key, and a base file replaces it.
        if (className.indexOf('_') >= 0 && !bundles.containsKey(className.substring(0, className.indexOf('_')))) // Also register the bundle under the name before the first '_'
          bundles.put(className.substring(0, className.indexOf('_')), bundle);
        return true;
      }
      catch (Throwable t)
      {
        // A failure is logged to both logs, and the file counts as not loaded.
        CollectionUtil.logger.severe(Messages.format(
              "LOG_STUDY_UNABLE_TO_LOAD_RB", className, t.getMessage()));
        StudyLog.log(null, LogType.ERROR,
          Messages.format("LOG_STUDY_UNABLE_TO_LOAD_RB", className, t.getMessage()));
        return false;
      }
    }

    if (type.equals(".CLASS"))
    {
      try
      {
        // The loader's own lookup is tried first. Any throwable from it, including one from the
        // type check below, leads to the Class.forName fallback.
        Class cls = loader.findClassByName(className);

        // Ensure this is an instance of Study
        if (!Study.class.isAssignableFrom(cls)) return false;
        // Only Study subtypes are collected. Other classes in the folder, such as helpers, are
        // left out and count as not loaded.
        classes.add(cls);
        return true;
      }
      catch (Throwable t)
      {
        try
        {
          // The fallback asks the same loader through Class.forName with initialization on, so the
          // class's static initializers run at this point.
          Class cls = Class.forName(className, true, loader);
          if (!Study.class.isAssignableFrom(cls)) return false;
          classes.add(cls);
          return true;
        }
        catch (Throwable t2)
        {
          // If both attempts fail, the message logged is the one from the first attempt.
          CollectionUtil.logger.severe(Messages.format(
            "LOG_STUDY_UNABLE_TO_LOAD_CLASS", className, t.getMessage()));
          StudyLog.log(null, LogType.ERROR,
            Messages.format("LOG_STUDY_UNABLE_TO_LOAD_CLASS", className, t.getMessage()));
          return false;
        }
      }
    }
    // Any other file type loads nothing.
    return false;
  }

  // Returns the registered StudyInfo for the class header of the given instance.
  public static StudyInfo getStudyInfo(Study study)
  {
    // A null study gives null.
    if (study == null) return null;
    // The key comes from the StudyHeader on the instance's runtime class, joined as namespace;id
    // like the two-string lookup below.
    StudyHeader header = study.getClass().getAnnotation(StudyHeader.class);
    return (StudyInfo)studyInfos.get(header.namespace() + ";" + header.id());
  }

  public static StudyInfo getStudyInfo(String namespace, String id)
  {
    // An unregistered namespace and id pair gives null.
    return (StudyInfo)studyInfos.get(namespace + ";" + id);
  }

  public static StudyInfo getStudyInfo(String uniqueId)
  {
    // Plain map lookup; an unknown id gives null.
    return (StudyInfo)studyInfos.get(uniqueId);
  }

  public static String buildUniqueId(StudyConfig config)
  {
    // Makes a throwaway instance from the config's study info only to read its descriptors. The id
    // is then built from the config's own settings, bar size and instrument. A null instance gives
    // a null id.
    return buildUniqueId(
      StudyFactory.createStudy(config.getStudyInfo()), config.getSettings(), config.getBarSize(), config.getInstrument());
  }


  public static String buildUniqueId(Study instance, StudyConfig config)
  {
    // Reuses an existing instance's descriptors together with the config's values.
    return buildUniqueId(instance, config.getSettings(), config.getBarSize(), config.getInstrument());
  }

  /**
   * Builds a key that tells apart instances of one study by the values of its ID settings, its
   * main instrument and its bar size.
   */
  public static String buildUniqueId(Study study, Settings settings, BarSize barSize, MWInstrument instrument)
  {
    if (study == null) return null;
    RuntimeDescriptor runtimeDesc = study.getRuntimeDescriptor();
    SettingsDescriptor sd = study.getSettingsDescriptor();
    StudyInfo info = getStudyInfo(study);
    // Starts from the registered unique id. The study's class must be registered, since the info
    // is used at once.
    String id = info.getUniqueID();

    List<String> idsettings = runtimeDesc.getIDSettings();
    // When the study declares no ID settings, the bare unique id is returned, without the
    // instrument or bar size appended.
    if (CollectionUtil.isEmpty(idsettings)) return id;
    // Settings are appended in the order the runtime descriptor lists them, each as ":" followed
    // by its text.
    for (String setting : idsettings)
    {
      Object value = settings.getSetting(setting);
      SettingDescriptor desc = sd.getSetting(setting);
      // A setting missing from the settings descriptor, or disabled there, adds nothing, so
      // disabling a setting changes the resulting id.
      if (desc == null || !desc.isEnabled()) continue;
      if (value instanceof Instrument)
      {
        Instrument ins = (Instrument)value;
        // Instrument values are written as symbol and exchange symbol joined by "-", not through
        // valueToString.
        id += ":" + ins.getSymbol() + "-" + ins.getExchangeSymbol();
        continue;
      }
      id += ":" + CollectionUtil.valueToString(value);
    }
    // Add the main instrument and the bar size to the ID
    if (instrument != null) id += ":" + instrument.getSymbol() + "-" + CollectionUtil.valueToString(instrument.getExchange());
    // Example: unique id "ns;ma", ID settings that print as 20 and CLOSE, and main instrument XYZ
    // on exchange EX give "ns;ma:20:CLOSE:XYZ-EX", followed by ":" and the bar size's string form.
    if (barSize != null) id += ":" + barSize;
    return id;
  }

  public static Study createStudy2(StudyConfig config)
  {
    // The study is created with defaults bound to nothing. It is then handed the config's Settings
    // object, so it runs with the config's values rather than descriptor defaults.
    Study study = StudyFactory.createStudy(config.getStudyInfo());
    // A null from createStudy, whether the study is unknown, unsupported or failed, is passed on.
    if (study == null) return null;
    study.setSettings(config.getSettings());
    return study;
  }

  public static Study createStudy(StudyInfo info)
  {
    // Makes a new instance whose StudyDefaults are bound to no graph; buildUniqueId and
    // createStudy2(StudyConfig) use it.
    if (info == null)
    {
      CollectionUtil.logger.warning("StudyFactory::createStudy() StudyInfo is null!");
      return null;
    }

    // Unsupported studies are refused with a warning, and the caller gets null.
    if (!info.isSupported())
    {
      CollectionUtil.logger.warning("StudyFactory::createStudy() study is not supported: " + info.getName() +
        " " + info.getUniqueID());
      return null;
    }

    try
    {
      Study study = null;

      // Look up the currently registered StudyInfo so that a new instance of the registered class is created.
      StudyInfo target = getStudyInfo(info.getUniqueID());
      // The passed info may be an older object for the same unique id, one made before a reload
      // replaced the class. The registered entry takes precedence. When none exists, the passed
      // info's own class is used after a warning.
      if (target == null)
      {
        CollectionUtil.logger.warning("StudyFactory::createStudy() target info not found! " + info.getUniqueID());
        target = info;
      }
      // Needs a no-argument constructor. A missing or inaccessible constructor, or an exception
      // thrown by it, is printed and yields null.
      study = (Study)target.getStudyClass().getDeclaredConstructor().newInstance();
      
      // Unlike createStudy2 and createStudy3, a failing initialize is only printed here, and the
      // partly initialized instance is still returned.
      try { study.initialize(new StudyDefaults()); } catch (Exception ex) { ex.printStackTrace(); }
      return study;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Uses the same lookup and construction as createStudy, but binds the defaults to the graph. An
   * exception from initialize reaches the outer catch and yields null.
   */
  public static Study createStudy2(StudyInfo info, Graph graph)
  {
    if (info == null)
    {
      CollectionUtil.logger.warning("StudyFactory::createStudy2() StudyInfo is null!");
      return null;
    }

    if (!info.isSupported())
    {
      CollectionUtil.logger.warning("StudyFactory::createStudy2() study is not supported: " + info.getName() +
        " " + info.getUniqueID());
      return null;
    }

    try
    {
      Study study = null;

      // Look up the currently registered StudyInfo so that a new instance of the registered class is created.
      StudyInfo target = getStudyInfo(info.getUniqueID());
      if (target == null)
      {
        CollectionUtil.logger.warning("StudyFactory::createStudy() target info not found! " + info.getUniqueID());
        target = info;
      }
      study = (Study)target.getStudyClass().getDeclaredConstructor().newInstance();
      study.initialize(new StudyDefaults(graph));
      return study;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Like createStudy2, but the study defaults are bound to a feature component instead of a graph.
   */
  private static Study createStudy3(StudyInfo info, FeatureComponent component)
  {
    if (info == null)
    {
      CollectionUtil.logger.warning("StudyFactory::createStudy3() StudyInfo is null!");
      return null;
    }

    if (!info.isSupported())
    {
      CollectionUtil.logger.warning("StudyFactory::createStudy3() study is not supported: " + info.getName() +
        " " + info.getUniqueID());
      return null;
    }

    try
    {
      Study study = null;

      // Look up the currently registered StudyInfo so that a new instance of the registered class is created.
      StudyInfo target = getStudyInfo(info.getUniqueID());
      if (target == null)
      {
        CollectionUtil.logger.warning("StudyFactory::createStudy3() target info not found! " + info.getUniqueID());
        target = info;
      }
      study = (Study)target.getStudyClass().getDeclaredConstructor().newInstance();
      // As in createStudy2, an initialize failure goes to the outer catch, so the caller gets null
      // rather than a partly set-up study.
      study.initialize(new StudyDefaults(component));
      return study;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  public static void applySessions(Settings settings, StudyInfo info)
  {
    // Preset sessions are added only when the study supports sessions and asks for a nonzero
    // count; a count of 0 adds nothing.
    if (info == null || !info.isSupportsSessions() || info.getSessions() == 0) return;

    // Session times are given in milliseconds
    if (info.getSessions() == 1)
    {
      // One session from hour 10 to hour 16: 36000000 / 3600000 = 10 and 57600000 / 3600000 = 16.
      settings.addSession(new TimeFrame(36000000, 57600000, false));
      return;
    }

    if (info.getSessions() == 2)
    {
      // Two sessions, hours 10 to 12 and 14 to 16, with a two-hour gap between them.
      settings.addSession(new TimeFrame(36000000, 43200000, false));
      settings.addSession(new TimeFrame(50400000, 57600000, false));
      return;
    }

    if (info.getSessions() == 3)
    {
      // Three sessions: hours 9 to 11.5, 13 to 14, and 15.5 to 17. For example, 41400000 / 3600000
      // = 11.5.
      settings.addSession(new TimeFrame(32400000, 41400000, false));
      settings.addSession(new TimeFrame(46800000, 50400000, false));
      settings.addSession(new TimeFrame(55800000, 61200000, false));
      return;
    }

    // Any other count gets that many one-hour sessions, starting at hour 6 and spaced two hours
    // apart; a count of 4 gives 6-7, 8-9, 10-11 and 12-13. A negative count runs the loop zero
    // times.
    int start = 6;
    int len = 1;
    int off = 2;
    for(int i = 1; i <= info.getSessions(); i++)
    {
      settings.addSession(new TimeFrame(start*3600000, (start+len)*3600000, false));
      start+=off;
    }
  }

  public static StudyConfig createConfig(Study instance)
  {
    // Passes no graph, so overlay inputs are not filled from a chart's indicators.
    return createConfig(instance, (Graph)null);
  }
  /**
   * Builds a StudyConfig for a registered instance: identity from its info, a Settings bound to
   * its descriptor, preset sessions, each setting's descriptor default, then the study's stored
   * defaults. A final pass makes sure input and discrete values are among their allowed choices.
   * Returns null when the instance's class is not registered.
   */
  public static StudyConfig createConfig(Study instance, Graph graph)
  {
    StudyInfo info = getStudyInfo(instance);
    if (info == null) return null;
    StudyConfig config = new StudyConfig();
    config.setNamespace(info.getNamespace());
    config.setId(info.getID());
    Settings settings = new Settings();
    settings.setDescriptor(instance.getSettingsDescriptor());
    // Studies that need bar updates have them switched on from the start; for others the Settings
    // default is left as it is.
    if (info.isRequiresBarUpdates())
      settings.setBarUpdates(true);
    config.setSettings(settings);
    // Preset sessions from the header's count go in before the stored defaults are loaded below.
    applySessions(settings, info);

    @SuppressWarnings("unchecked")
    List<SettingDescriptor> descs = instance.getSettingsDescriptor().getSettings();
    // The first matching instanceof picks the setter, so a descriptor class that extends another
    // listed class is handled by whichever branch comes first in this chain.
    for(SettingDescriptor desc : descs)
    {
      // Each branch casts the default to the setter's type, so every descriptor's default must be
      // of that type or a ClassCastException ends createConfig.
      if (desc instanceof DoubleDescriptor)
                settings.setDouble(desc.getName(), (Double)desc.getDefaultValue());
      else if (desc instanceof IntegerDescriptor)
                settings.setInteger(desc.getName(), (Integer)desc.getDefaultValue());
      else if (desc instanceof BooleanDescriptor)
                settings.setBoolean(desc.getName(), (Boolean)desc.getDefaultValue());
      else if (desc instanceof ColorDescriptor)
                settings.setColor(desc.getName(), (ColorInfo)desc.getDefaultValue());
      else if (desc instanceof InputDescriptor)
      {
        InputDescriptor ip = (InputDescriptor)desc;
        // For an overlay on a chart, a non-discrete input descriptor gets the chart's indicator
        // figures as its choices. The validation pass further down reads those choices through
        // getInputs to check the stored value.
        if (info.isOverlay() && !ip.isDiscreteValues() && graph != null)
          ip.setInputs(graph.getIndicatorFigures().toArray());
              settings.setInput(desc.getName(), desc.getDefaultValue());
      }
      else if (desc instanceof MAMethodDescriptor)
          settings.setMAMethod(desc.getName(), (Enums.MAMethod)desc.getDefaultValue());
      else if (desc instanceof BarSizeDescriptor)
          settings.setBarSize(desc.getName(), (BarSize)desc.getDefaultValue());
      else if (desc instanceof DiscreteDescriptor)
                settings.setString(desc.getName(), (String)desc.getDefaultValue());
      else if (desc instanceof PathDescriptor)
        settings.setPath(desc.getName(), ((PathInfo)(desc.getDefaultValue())).clone());
      else if (desc instanceof PriceBarDescriptor)
        settings.setPriceBar(desc.getName(), ((PriceBarInfo)(desc.getDefaultValue())).clone());
      else if (desc instanceof IndicatorDescriptor)
        settings.setIndicator(desc.getName(), ((IndicatorInfo)(desc.getDefaultValue())).clone());
      else if (desc instanceof BarDescriptor)
        settings.setBars(desc.getName(), ((BarInfo)(desc.getDefaultValue())).clone());
      else if (desc instanceof GuideDescriptor)
        settings.setGuide(desc.getName(), ((GuideInfo)(desc.getDefaultValue())).clone());
      else if (desc instanceof FontDescriptor)
        settings.setFont(desc.getName(), ((FontInfo)(desc.getDefaultValue())).clone());
      else if (desc instanceof FileDescriptor)
        settings.setFile(desc.getName(), (File)desc.getDefaultValue());
      else if (desc instanceof StringDescriptor)
        settings.setString(desc.getName(), (String)desc.getDefaultValue());
      else if (desc instanceof TimeFrameDescriptor)
        settings.setTimeFrame(desc.getName(), ((TimeFrame)(desc.getDefaultValue())).clone());
      else if (desc instanceof ExitPointDescriptor)
        settings.setExitPoint(desc.getName(), ((ExitPoint)(desc.getDefaultValue())).clone());
      else if (desc instanceof OrderTypeDescriptor)
        settings.setOrderType(desc.getName(), (OrderType)desc.getDefaultValue());
      else if (desc instanceof TifDescriptor)
          settings.setTIF(desc.getName(), (TIF)desc.getDefaultValue());
      else if (desc instanceof ShadeDescriptor)
        settings.setShade(desc.getName(), ((ShadeInfo)(desc.getDefaultValue())).clone());
      else if (desc instanceof MarkerDescriptor)
        settings.setMarker(desc.getName(), ((MarkerInfo)(desc.getDefaultValue())).clone());
      else if (desc instanceof InstrumentDescriptor)
        settings.setInstrument(desc.getName(), (Instrument)desc.getDefaultValue());
      else if (desc instanceof DateTimeDescriptor)
        settings.setLong(desc.getName(), (Long)desc.getDefaultValue());
      else if (desc.getDefaultValue() != null)
      {
        // Descriptor types not listed above are handled by the runtime type of their default. A
        // null default leaves the setting unset, and any other value type goes through setValue.
        Object obj = desc.getDefaultValue();
        // Checked in this order; a String default is stored as a string even when a later branch
        // could also take it.
        if (obj instanceof String)
          settings.setString(desc.getName(), (String)obj);
        else if (obj instanceof Double)
          settings.setDouble(desc.getName(), (Double)obj);
        else if (obj instanceof Integer)
          settings.setInteger(desc.getName(), (Integer)obj);
        else if (obj instanceof Long)
          settings.setLong(desc.getName(), (Long)obj);
        else if (obj instanceof Color)
          settings.setColor(desc.getName(), (Color)obj);
        else if (obj instanceof File)
          settings.setFile(desc.getName(), (File)obj);
        else if (obj instanceof Boolean)
          settings.setBoolean(desc.getName(), (Boolean)obj);
        else
          settings.setValue(desc.getName(), obj);
      }
    }

    // Apply any default settings next
    String s = Defaults.get(info.getNamespace() + ";" + info.getID());
    // Stored defaults are looked up by namespace;id. An empty or missing entry leaves the
    // descriptor defaults as they are.
    if (!CollectionUtil.isNullOrEmpty(s)) {
      try {
        // The text is loaded between saveState and restoreState, so whatever saveState captures is
        // put back after the stored settings are read in.
        Object bp = config.saveState();
        // The stored text may be JSON or XML, and JsonText decides which loader reads it.
        if (JsonText.isJson(s))
          config.loadJsonSettings(s);
        else
          config.loadSettingsXml(s);
        config.restoreState(bp);
      } catch(Exception ex) {
        // A failure while loading is printed, and the config is returned in whatever state it
        // reached.
        ex.printStackTrace();
      }
    }

    // The settings are read back from the config, since loading stored defaults goes through the
    // config rather than the local Settings variable.
    Settings s2 = config.getSettings();

    // Validate that inputs, discretes, are valid
    for (SettingDescriptor desc : (List<SettingDescriptor>)instance.getSettingsDescriptor().getSettings())
    {
      if (desc instanceof InputDescriptor)
      {
        InputDescriptor id = (InputDescriptor)desc;
        Object obj = s2.getInput(id.getName());
        // Descriptors with no choice list are not checked, so any stored value is kept.
        if (id.getInputs() == null || id.getInputs().length == 0) continue;
        boolean found = false;
        for(Object o : id.getInputs())
        {
          if (CollectionUtil.equal(o, obj))
          {
            found = true;
            break;
          }
        }
        // Example: choices OPEN and CLOSE, stored value HIGH, default null, so OPEN, the first
        // choice, is set. A non-null default replaces a bad value without itself being checked
        // against the list.
        if (!found)
        {
          obj = id.getDefaultValue() == null ? id.getInputs()[0] : id.getDefaultValue();
          s2.setInput(desc.getName(), obj);
        }
      }
      else if (desc instanceof DiscreteDescriptor)
      {
        DiscreteDescriptor dd = (DiscreteDescriptor)desc;
        String value = s2.getString(desc.getName());
        if (CollectionUtil.isEmpty(dd.getValues())) continue;
        boolean found = false;
        for(NVP nvp : (List<NVP>)dd.getValues())
        {
          if (CollectionUtil.equal(nvp.getValue(), value))
          {
            found = true;
            break;
          }
        }
        if (!found)
        {
          // The same rule applies to discrete values, compared against each NVP's value. With no
          // default, the first pair's value is used.
          value = dd.getDefaultValue() == null ? ((NVP)dd.getValues().get(0)).getValue() : dd.getDefaultValue();
          s2.setString(desc.getName(), value);
        }
      }
    }
    return config;
  }

  public static StudyWrapper createInstance(StudyInfo info, Graph graph)
  {
    // Passes forceOverlay as false, so only the header's overlay flag decides whether the study is
    // attached.
    return createInstance(info, graph, false);
  }

  /**
   * Creates an instance bound to the graph, gives it a fresh config from createConfig and wraps
   * it. A study that is neither an overlay nor forced to be one is detached and added to the graph
   * as a separate study. Overlays are returned without being added.
   */
  public static StudyWrapper createInstance(StudyInfo info, Graph graph, boolean forceOverlay)
  {
    Study study = createStudy2(info, graph);
    if (study == null) return null;
    boolean attach = (!info.isOverlay() && !forceOverlay);
    StudyConfig config = createConfig(study, graph);

    // Non-overlay studies are detached and added to the graph
    if (attach)
    {
      // This runs before newWrapper, so the wrapper receives the config already detached.
      config.detach();
    }

    StudyWrapper inst = newWrapper(study, config, graph);
    // In this case the graph must be a StudyGraph; the cast throws for any other Graph type.
    if (attach)
      ((StudyGraph)graph).addStudy(inst);

    return inst;
  }

  /** A strategy runs in a StrategyStudy, so the chart can list and reset it; other studies in a StudyWrapper. */
  private static StudyWrapper newWrapper(Study study, StudyConfig config, Graph graph)
  {
    StudyInfo info = getStudyInfo(study);
    // When the study's class is not registered, info is null and a plain StudyWrapper is made.
    if (info != null && info.isStrategy()) return new studies.StrategyStudy(study, config, graph);
    return new StudyWrapper(study, config, graph);
  }

  public static StudyWrapper createComponentInstance(StudyInfo info, FeatureComponent comp)
  {
    // Builds an instance whose defaults are bound to the feature component, with a config made
    // against the component's graph.
    Study study = createStudy3(info, comp);
    if (study == null) return null;

    StudyConfig config = createConfig(study, (Graph)comp.getGraph());
    // The config is tagged with the component's id. Unlike createInstance, this path never adds
    // the wrapper to a graph.
    config.setComponentId(comp.getID());
    StudyWrapper instance = newWrapper(study, config, (Graph)comp.getGraph());
    return instance;
  }

  /**
   * Builds an instance for an existing config and uses that config's settings as given, with no
   * descriptor defaults, stored defaults or validation applied. The wrapper is added to the graph
   * only when the config asks for auto-attach and the graph is a StudyGraph.
   */
  public static StudyWrapper createInstance(StudyConfig config, Graph graph)
  {
    StudyInfo info = config.getStudyInfo();
    // A config whose namespace and id are not registered is logged to both logs and yields null.
    if (info == null)
    {
      CollectionUtil.logger.warning(
        Messages.format("LOG_STUDY_CREATE_NOT_FOUND", config.getNamespace(), config.getId()));
      StudyLog.log(null, LogType.ERROR,
        Messages.format("LOG_STUDY_CREATE_NOT_FOUND", config.getNamespace(), config.getId()));
      return null;
    }
    // The instance gets graph-bound defaults, and the config passes to the wrapper unchanged.
    Study instance = StudyFactory.createStudy2(info, graph);
    if (instance == null) return null;
    StudyWrapper inst = newWrapper(instance, config, graph);
    if (config.isAutoAttach() && graph instanceof StudyGraph)
      ((StudyGraph)graph).addStudy(inst);
    return inst;
  }

  /**
   * Returns the non-strategy studies whose menu, menu2 or menu3 equals the given name. The list is
   * built once per name, and the cached list object itself is returned on later calls until
   * clearCaches empties the cache.
   */
  public static List getMenuStudies(String menu)
  {
    // The lock is the cache map, which clearCaches also takes, so a rebuild and a clear never
    // overlap.
    synchronized(menuCache) {
      List menus = (List)menuCache.get(menu);
      if (menus != null) return menus;

      menus = new ArrayList();
      // The ArrayList constructor calls toArray on the synchronized map's values view, and that
      // view runs toArray under the map's lock, so a registration on another thread cannot change
      // the map during the copy.
      List infos = new ArrayList(studyInfos.values());
      StudyInfo info = null;
      for(Iterator iter = infos.iterator(); iter.hasNext();)
      {
        info = (StudyInfo)iter.next();
        if (info.isStrategy() || info.isComponentStrategy()) continue;
        // Each matching field adds the info once, so a study whose menu and menu2 both equal the
        // name appears twice. The list keeps the map's iteration order, which HashMap does not
        // define.
        if (CollectionUtil.equal(info.getMenu(), menu))
          menus.add(info);
        if (CollectionUtil.equal(info.getMenu2(), menu))
          menus.add(info);
        if (CollectionUtil.equal(info.getMenu3(), menu))
          menus.add(info);
      }
      menuCache.put(menu, menus);
      return menus;
    }
  }

  /**
   * Same rules as getMenuStudies, but it keeps only strategies that are not component strategies,
   * in its own cache and under its own lock.
   */
  public static List getMenuStrategies(String menu)
  {
    synchronized(strategyMenuCache) {
      List menus = (List)strategyMenuCache.get(menu);
      if (menus != null) return menus;

      menus = new ArrayList();
      List infos = new ArrayList(studyInfos.values());
      StudyInfo info = null;
      for(Iterator iter = infos.iterator(); iter.hasNext();)
      {
        info = (StudyInfo)iter.next();
        if (!info.isStrategy() || info.isComponentStrategy()) continue;
        if (CollectionUtil.equal(info.getMenu(), menu))
          menus.add(info);
        if (CollectionUtil.equal(info.getMenu2(), menu))
          menus.add(info);
        if (CollectionUtil.equal(info.getMenu3(), menu))
          menus.add(info);
      }
      strategyMenuCache.put(menu, menus);
      return menus;
    }
  }

  private static List strategyMenus;
  /**
   * Returns the sorted, distinct menu names used by non-component strategies, leaving out null or
   * empty names. The list is built once and kept until clearCaches resets the field.
   */
  public static List getStrategyMenus()
  {
    if (strategyMenus != null) return strategyMenus;
    SortedSet menus = new TreeSet();
    List infos = new ArrayList(studyInfos.values());
    StudyInfo info = null;
    for(Iterator iter = infos.iterator(); iter.hasNext();)
    {
      info = (StudyInfo)iter.next();
      if (!info.isStrategy() || info.isComponentStrategy()) continue;
      if (!CollectionUtil.isNullOrEmpty(info.getMenu()))
        menus.add(info.getMenu());
      if (!CollectionUtil.isNullOrEmpty(info.getMenu2()))
        menus.add(info.getMenu2());
      if (!CollectionUtil.isNullOrEmpty(info.getMenu3()))
        menus.add(info.getMenu3());
    }
    strategyMenus = new ArrayList(menus);
    return strategyMenus;
  }

  private static List menuLabels;
  /**
   * Builds the menu label list: fixed localized labels first, in the order written, then every
   * other menu name used by non-strategy studies, sorted and without repeats. The result is kept
   * until clearCaches.
   */
  public static List getMenuLabels()
  {
    if (menuLabels != null) return menuLabels;
    List labels = new ArrayList();
    // The instrument label leads the list only if the feature flag is on when the list is first
    // built. A later change of the flag shows up only after clearCaches.
    if (com.melsanex.platform.common.CommonFeatureFlags.isInstrumentMenuEnabled()) labels.add(localize("MENU_INSTRUMENT"));
    labels.add(localize("LBL_MOVING_AVERAGE"));
    labels.add(localize("LBL_OVERLAYS"));
    labels.add(localize("LBL_ASTROLOGICAL"));
    labels.add(localize("LBL_BAR_PATTERNS"));
    labels.add(localize("LBL_GENERAL_INDICATORS"));
    labels.add(localize("LBL_VOLUME_INDICATORS"));
    labels.add(localize("LBL_WILDER_INDICATORS"));
    labels.add(localize("LBL_WILLIAMS_INDICATORS"));
    labels.add(localize("LBL_CHANDE_INDICATORS"));
    labels.add(localize("LBL_CHAIKIN_INDICATORS"));
    labels.add(localize("LBL_SIGNAL_INDICATORS"));
    labels.add(localize("LBL_CUSTOM_INDICATORS"));
    labels.add(localize("LBL_JAM_INDICATORS"));
    labels.add(localize("LBL_STA_INDICATORS"));
    // The TreeSet sorts the study menu names and drops duplicates before they are merged with the
    // fixed labels.
    SortedSet menus = new TreeSet();
    List infos = new ArrayList(studyInfos.values());
    StudyInfo info = null;
    for(Iterator iter = infos.iterator(); iter.hasNext();)
    {
      info = (StudyInfo)iter.next();
      if (info.isStrategy() || info.isComponentStrategy()) continue;
      if (!CollectionUtil.isNullOrEmpty(info.getMenu()))
        menus.add(info.getMenu());
      if (!CollectionUtil.isNullOrEmpty(info.getMenu2()))
        menus.add(info.getMenu2());
      if (!CollectionUtil.isNullOrEmpty(info.getMenu3()))
        menus.add(info.getMenu3());
    }
    for(Iterator iter = menus.iterator(); iter.hasNext();)
    {
      String label = (String)iter.next();
      // A study menu equal to one of the fixed localized labels is not added again. For example, a
      // menu "Zeta" that matches no fixed label is appended after the fixed ones, in sorted order
      // among the other additions.
      if (!labels.contains(label))
        labels.add(label);
    }
    menuLabels = labels;
    return menuLabels;
  }

  private static List overlayMenus;
  /**
   * Returns the sorted, distinct menu names of non-strategy, non-component studies that support
   * graph overlay, cached until clearCaches.
   */
  public static List getOverlayMenus()
  {
    if (overlayMenus != null) return overlayMenus;
    SortedSet menus = new TreeSet();
    StudyInfo info = null;
    for(Iterator iter = studyInfos.values().iterator(); iter.hasNext();)
    {
      info = (StudyInfo)iter.next();
      if (info.isStrategy() || info.isComponentStrategy() || !info.isSupportsGraphOverlay()) continue;
      if (!CollectionUtil.isNullOrEmpty(info.getMenu()))
        menus.add(info.getMenu());
      if (!CollectionUtil.isNullOrEmpty(info.getMenu2()))
        menus.add(info.getMenu2());
      if (!CollectionUtil.isNullOrEmpty(info.getMenu3()))
        menus.add(info.getMenu3());
    }
    overlayMenus = new ArrayList(menus);
    return overlayMenus;
  }

  private static List nonStrategyInfos;
  /**
   * Returns supported studies that are neither strategies nor component strategies, in StudyInfo's
   * natural order from the TreeSet. Two infos that compare as equal keep only one entry. The list
   * is cached until clearCaches.
   */
  public static List getStudies()
  {
    if (nonStrategyInfos != null) return nonStrategyInfos;
    SortedSet studies = new TreeSet();
    StudyInfo info = null;
    for(Iterator iter = studyInfos.values().iterator(); iter.hasNext();)
    {
      info = (StudyInfo)iter.next();
      if (info.isComponentStrategy() || !info.isSupported() || info.isStrategy()) continue;
      studies.add(info);
    }
    nonStrategyInfos = new ArrayList(studies);
    return nonStrategyInfos;
  }
  private static List strategyInfos;
  /**
   * Applies the same rules as getStudies, but for supported strategies that are not component
   * strategies.
   */
  public static List getStrategies()
  {
    if (strategyInfos != null) return strategyInfos;
    SortedSet strategies = new TreeSet();
    StudyInfo info = null;
    for(Iterator iter = studyInfos.values().iterator(); iter.hasNext();)
    {
      info = (StudyInfo)iter.next();
      if (info.isComponentStrategy() || !info.isSupported() || !info.isStrategy()) continue;
      strategies.add(info);
    }
    strategyInfos = new ArrayList(strategies);
    return strategyInfos;
  }

  // Registers a study class with the factory
  public static void registerStudy(Class cls)
  {
    // Classes registered from outside the factory or from study directories always get a false
    // component flag; only the static block passes true.
    registerStudy(cls, false);
  }

  /**
   * Builds a StudyInfo from the class's StudyHeader, stores it under its unique id, replacing any
   * earlier entry with that id, and tells each live listener. Menu and list caches are left as
   * they are; the static block and loadDirectory clear them once after a batch.
   */
  private static void registerStudy(Class cls, boolean componentStrategy)
  {
    StudyHeader header = (StudyHeader)cls.getAnnotation(StudyHeader.class);
    // A class without the header is logged to both logs and is not registered.
    if (header == null)
    {
      CollectionUtil.logger.severe(Messages.format("LOG_STUDY_MISSING_HEADER", cls.getName()));
      StudyLog.log(null, LogType.ERROR,
        Messages.format("LOG_STUDY_MISSING_HEADER", cls.getName()));
      return;
    }
    // Identity comes only from the namespace and id; the other header fields are copied one for
    // one onto the info.
    StudyInfo info = new StudyInfo(header.namespace(), header.id());
    info.setStudyClass(cls);
    info.setOverlay(header.overlay());
    info.setUnderlayByDefault(header.underlayByDefault());
    info.setSecured(header.secured());
    info.setStrategy(header.strategy());
    info.setRequiresVolume(header.requiresVolume());
    info.setMultipleInstruments(header.multipleInstrument());
    info.setRequiresBidAskHistory(header.requiresBidAskHistory());
    info.setSupportsGraphOverlay(header.studyOverlay());
    info.setSupportsSignals(header.signals());
    info.setRequiresBarUpdates(header.requiresBarUpdates());
    info.setSupportsBarUpdates(header.supportsBarUpdates());
  	info.setRequiresUseAccountPosition(header.requiresUseAccountPosition());
    info.setSupportsUseAccountPosition(header.supportsUseAccountPosition());
    info.setAutoEntry(header.autoEntry());
    info.setManualEntry(header.manualEntry());
    info.setSupportsLongShort(header.supportsLongShort());

    // Resource Bundle
    info.setResourceBundle(header.rb());

    info.setName(header.name());
    info.setDescription(header.desc());
    info.setGraphLabel(header.label());
    info.setTabName(header.tabName());
    info.setMenu(header.menu());
    info.setMenu2(header.menu2());
    info.setMenu3(header.menu3());
    info.setHelpLink(header.helpLink());
    info.setShowTradeOptions(header.showTradeOptions());
    info.setSupportsTradeLots(header.supportsTradeLots());
    info.setSupportsPositionType(header.supportsPositionType());
    info.setSupportsEnterOnActivate(header.supportsEnterOnActivate());
    info.setSupportsCloseOnDeactivate(header.supportsCloseOnDeactivate());
    info.setSupportsSessions(header.supportsSessions());
    // This count is what applySessions later turns into preset sessions.
    info.setSessions(header.sessions());
    info.setSupportsEnterOnSessionStart(header.supportsEnterOnSessionStart());
    info.setSupportsCloseOnSessionEnd(header.supportsCloseOnSessionEnd());
    info.setSupportsTIF(header.supportsTIF());
    info.setComponentStrategy(componentStrategy);

    // A re-registration under the same id replaces the earlier info, so later lookups and
    // createStudy calls use the new class.
    studyInfos.put(info.getUniqueID(), info);
    try
    {
      // Listeners are called while the listener lock is held, so addListener and removeListener
      // wait until notification ends.
      synchronized(listeners)
      {
        for(Object listener : listeners.getListeners())
        {
          // Each entry is treated as a WeakReference. Null entries and those whose referent has
          // been collected are skipped.
          if (listener == null || ((WeakReference)listener).get() == null) continue;
          // One listener's exception is printed without stopping the notification of the rest.
          try
          {
            ((StudyClassListener)(((WeakReference)listener).get())).studyClassLoaded(info);
          }
          catch (Exception ex) { ex.printStackTrace(); }
        }
      }
    }
    catch (Exception ex) { ex.printStackTrace(); }
  }

  public static void addListener(StudyClassListener listener)
  {
    // Takes the same lock that registerStudy holds while notifying.
    synchronized(listeners)
    {
      listeners.add(listener);
    }
  }

  public static void removeListener(StudyClassListener listener)
  {
    // Takes the same lock, so a removal never happens in the middle of a notification.
    synchronized(listeners)
    {
      listeners.remove(listener);
    }
  }

  /**
   * Empties the two per-menu caches under their own locks and resets each lazily built list, so
   * every one is rebuilt from the current map on its next request.
   */
  private static void clearCaches()
  {
    synchronized(menuCache) {
      menuCache.clear();
    }
    synchronized(strategyMenuCache) {
      strategyMenuCache.clear();
    }
    
    strategyInfos = null;
    nonStrategyInfos = null;
    overlayMenus = null;
    menuLabels = null;
    strategyMenus = null;
  }

  protected static String localize(String id, Object... values)
  {
    // Formats a message id with optional values through BarSizeUtil.format; getMenuLabels uses it
    // for the fixed menu labels.
    return BarSizeUtil.format(id, values);
  }

}
